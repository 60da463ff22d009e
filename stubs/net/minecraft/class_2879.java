// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The client swings its hand (HandSwingC2SPacket). */
public record class_2879(class_1268 hand) implements class_2596<class_2547> {
}
