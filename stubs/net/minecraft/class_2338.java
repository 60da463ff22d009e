// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A block position (BlockPos). */
public record class_2338(int method_10263, int method_10264, int method_10260) {
}
