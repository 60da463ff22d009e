// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The client has loaded the world (PlayerLoadedC2SPacket). */
public record class_10387() implements class_2596<class_2547> {
}
