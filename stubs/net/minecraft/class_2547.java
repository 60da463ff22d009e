// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A packet listener (PacketListener). */
public interface class_2547 {
}
