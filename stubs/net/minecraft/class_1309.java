// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A living entity (LivingEntity): health, movement input and the attack-strength ticker. */
public class class_1309 extends class_1297 {
    float health = 20.0f;

    /** Attack-strength ticker: ticks since the last attack. */
    public int field_6273;
    /** Last head and body yaw. */
    public float field_6259;
    public float field_6220;
    /** Movement input: forward and sideways. */
    public float field_6250;
    public float field_6212;

    public class_1309(class_3218 world) {
        super(world);
    }

    public float method_6032() {
        return health;
    }

    public boolean method_29504() {
        return health <= 0.0f;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0f;
    }

    /** Head yaw. */
    public void method_5847(float yaw) {
    }

    /** Body yaw. */
    public void method_5636(float yaw) {
    }

    /** Jumping: the ground here is flat, and a player stays on it. */
    public void method_6100(boolean jumping) {
    }

    /** In sneaking pose. */
    public boolean method_18276() {
        return method_5715();
    }

    /** Crawling. */
    public boolean method_20448() {
        return false;
    }

    /** Climbing. */
    public boolean method_6101() {
        return false;
    }

    /** Gliding. */
    public boolean method_6128() {
        return false;
    }

    /** Mobility restricted. */
    public boolean method_74025() {
        return false;
    }

    /** In shallow water. */
    public boolean method_74016() {
        return false;
    }

    /** Using an item. */
    public boolean method_6115() {
        return false;
    }

    /** The item in use. */
    public class_1799 method_6030() {
        return new class_1799(0);
    }

    public double method_45325(class_5134 attribute) {
        return attribute.baseValue;
    }
}
