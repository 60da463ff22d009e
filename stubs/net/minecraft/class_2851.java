// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The keys the client holds (PlayerInputC2SPacket). */
public record class_2851(class_10185 input) implements class_2596<class_2547> {
}
