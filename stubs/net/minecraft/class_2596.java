// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A packet (Packet). */
public interface class_2596<T extends class_2547> {
}
