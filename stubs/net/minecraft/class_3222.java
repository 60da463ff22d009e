// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

/** A player on the server (ServerPlayerEntity). */
public class class_3222 extends class_1309 {
    private static final double WALK_SPEED = 0.1;
    private static final double SPRINT_SPEED = 0.13;
    private static final double FRICTION = 0.5;

    final MinecraftServer server;
    final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final class_1702 hunger = new class_1702();
    private class_10185 input = class_10185.field_54098;

    /** The player's network handler, once connected. */
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile, class_8791 options) {
        super(world);
        this.server = server;
        this.profile = profile;
    }

    /** The keys the player's client last sent. */
    public class_10185 input() {
        return input;
    }

    public void method_63561(class_10185 input) {
        this.input = input;
    }

    /** Attack charge, 0..1: full five ticks after the last attack. */
    public float method_7261(float baseTime) {
        return Math.min(1.0f, (field_6273 + baseTime) / 5.0f);
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1702 method_7344() {
        return hunger;
    }

    /** Spectator. */
    public boolean method_7325() {
        return false;
    }

    /**
     * One player tick: the ticker and age count up, and the player moves by its
     * velocity plus its movement input along its yaw, on flat ground; velocity fades.
     */
    public void method_14226() {
        field_6273++;
        field_6012++;
        double speed = method_5624() ? SPRINT_SPEED : WALK_SPEED;
        double yaw = Math.toRadians(method_36454());
        double moveX = (field_6212 * Math.cos(yaw) - field_6250 * Math.sin(yaw)) * speed;
        double moveZ = (field_6250 * Math.cos(yaw) + field_6212 * Math.sin(yaw)) * speed;
        class_243 velocity = method_18798();
        method_5814(method_23317() + velocity.field_1352 + moveX, method_23318(),
                method_23321() + velocity.field_1350 + moveZ);
        method_18799(new class_243(velocity.field_1352 * FRICTION, 0.0, velocity.field_1350 * FRICTION));
    }

    /** Movement statistics and fall handling: nothing to do on flat ground. */
    public void method_65942(double dx, double dy, double dz, boolean onGround) {
    }

    public void method_54720(double dx, double dy, double dz) {
    }
}
