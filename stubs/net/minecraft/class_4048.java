// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** An entity's size in a pose (EntityDimensions); here only its eye height. */
public record class_4048(float comp_2187) {
}
