// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The use-effects component: whether its holder may sprint while using the item. */
public record class_12127(boolean comp_4977) {
    public static final class_12127 field_63416 = new class_12127(false);
}
