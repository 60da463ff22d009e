// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The result of a raycast (HitResult). */
public abstract class class_239 {
    private final class_240 type;

    protected class_239(class_240 type) {
        this.type = type;
    }

    public class_240 method_17783() {
        return type;
    }

    public enum class_240 {
        field_1333
    }
}
