// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** An entity's pose (EntityPose): standing or crouching. */
public enum class_4050 {
    field_18076,
    field_18081
}
