// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/**
 * An entity (Entity). The stand-in world is flat ground without blocks or water,
 * and every entity in it has a player's size: 0.6 wide, 1.8 high.
 */
public class class_1297 {
    private static final float STANDING_EYE_HEIGHT = 1.62f;
    private static final float CROUCHING_EYE_HEIGHT = 1.27f;
    private static int nextId = 1;

    private final int id = nextId++;
    private final class_5819 random = new class_5819();
    final class_3218 world;
    private double x;
    private double y;
    private double z;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private boolean removed;
    private boolean sneaking;
    private boolean sprinting;

    /** Last position. */
    public double field_6014;
    public double field_6036;
    public double field_5969;
    /** Velocity modified. */
    public boolean field_6037;
    /** Age in ticks. */
    public int field_6012;
    /** Fall distance. */
    public double field_6017;
    /** Horizontal collision flags. */
    public boolean field_5976;
    public boolean field_34927;

    public class_1297(class_3218 world) {
        this.world = world;
    }

    public int method_5628() {
        return id;
    }

    public class_3218 method_51469() {
        return world;
    }

    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** Eye y. */
    public double method_23320() {
        return y + method_18377(sneaking ? class_4050.field_18081 : class_4050.field_18076).comp_2187();
    }

    /** Eye position. */
    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    public class_238 method_5829() {
        return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public class_4048 method_18377(class_4050 pose) {
        return new class_4048(pose == class_4050.field_18081 ? CROUCHING_EYE_HEIGHT : STANDING_EYE_HEIGHT);
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_31481() {
        return removed;
    }

    /** Removes the entity from its world. */
    public void method_31472() {
        removed = true;
        if (world != null) {
            world.entities.remove(this);
        }
    }

    /** Invulnerable: nothing here asks. */
    public void method_5684(boolean invulnerable) {
    }

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    /** Pitch: nothing here looks up or down. */
    public void method_36457(float pitch) {
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** On ground: always, on the flat stand-in world. */
    public boolean method_24828() {
        return true;
    }

    /** Touching water. */
    public boolean method_5799() {
        return false;
    }

    /** Submerged in water. */
    public boolean method_5869() {
        return false;
    }

    /** Swimming. */
    public boolean method_5681() {
        return false;
    }

    /** Riding a vehicle. */
    public boolean method_5765() {
        return false;
    }

    public class_5819 method_59922() {
        return random;
    }
}
