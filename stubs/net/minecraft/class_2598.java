// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The side a connection serves (NetworkSide). */
public enum class_2598 {
    field_11941
}
