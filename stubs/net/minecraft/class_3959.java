// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A raycast between two points (RaycastContext). */
public record class_3959(class_243 from, class_243 to, class_3959.class_3960 shape,
                         class_3959.class_242 fluid, class_1297 entity) {
    public enum class_3960 {
        field_17558
    }

    public enum class_242 {
        field_1348
    }
}
