// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A hand (Hand). */
public enum class_1268 {
    field_5808
}
