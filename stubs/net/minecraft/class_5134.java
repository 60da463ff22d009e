// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** Entity attributes (EntityAttributes), each with the base value a player has. */
public final class class_5134 {
    /** Entity interaction range. */
    public static final class_5134 field_47759 = new class_5134(3.0);
    /** Sneaking speed. */
    public static final class_5134 field_51584 = new class_5134(0.3);

    final double baseValue;

    private class_5134(double baseValue) {
        this.baseValue = baseValue;
    }
}
