// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** Data component types (DataComponentTypes). */
public final class class_9334 {
    /** The use-effects component. */
    public static final Object field_63634 = "use_effects";

    private class_9334() {
    }
}
