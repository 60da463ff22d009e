// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A 3D vector (Vec3d). */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** Distance to {@code other}. */
    public double method_1022(class_243 other) {
        return Math.sqrt(sq(field_1352 - other.field_1352) + sq(field_1351 - other.field_1351)
                + sq(field_1350 - other.field_1350));
    }

    /** This minus {@code other}. */
    public class_243 method_1020(class_243 other) {
        return new class_243(field_1352 - other.field_1352, field_1351 - other.field_1351,
                field_1350 - other.field_1350);
    }

    private static double sq(double v) {
        return v * v;
    }
}
