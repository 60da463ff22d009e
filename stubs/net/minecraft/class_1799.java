// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A stack of items (ItemStack); it has no components here. */
public class class_1799 {
    private final int count;

    public class_1799(int count) {
        this.count = count;
    }

    public boolean method_7960() {
        return count <= 0;
    }

    /** The stack's component of {@code type}, or {@code fallback}. */
    public <T> T method_58695(Object type, T fallback) {
        return fallback;
    }
}
