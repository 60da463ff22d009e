// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/** The server's end of a player's connection (ServerPlayNetworkHandler). */
public class class_3244 {
    private static final float ATTACK_DAMAGE = 1.0f;
    private static final double KNOCKBACK = 0.4;

    private final class_2535 connection;
    private int teleportId;
    private boolean awaitingTeleport;

    /** The player this handler serves. */
    public class_3222 field_14140;

    public class_3244(class_2535 connection, class_3222 player) {
        this.connection = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public class_2535 connection() {
        return connection;
    }

    /** True until the client accepts the last teleport. */
    public boolean awaitingTeleport() {
        return awaitingTeleport;
    }

    void send(class_2596<?> packet) {
        connection.method_10752(packet, null);
    }

    /** Moves the client to where the server has it, and waits for it to accept. */
    void requestTeleport() {
        awaitingTeleport = true;
        send(new class_2708(++teleportId));
    }

    /** Teleport confirm. */
    public void method_12050(class_2793 packet) {
        if (packet.method_12086() == teleportId) {
            awaitingTeleport = false;
        }
    }

    /** Player loaded. */
    public void method_65306(class_10387 packet) {
    }

    /**
     * An attack: the target loses health by the attacker's charge, the attacker's
     * ticker restarts, and the target is pushed along the attacker's facing. A player
     * target's client is sent its new velocity; another target takes it at once.
     */
    public void method_12062(class_2824 packet) {
        class_3222 attacker = field_14140;
        if (!(packet.entity() instanceof class_1309 target) || target == attacker || !target.method_5805()) {
            return;
        }
        float damage = ATTACK_DAMAGE * attacker.method_7261(0.5f);
        attacker.field_6273 = 0;
        target.health = Math.max(0.0f, target.health - damage);

        double yaw = Math.toRadians(attacker.method_36454());
        class_243 old = target.method_18798();
        class_243 pushed = new class_243(old.field_1352 - Math.sin(yaw) * KNOCKBACK, old.field_1351,
                old.field_1350 + Math.cos(yaw) * KNOCKBACK);
        if (target instanceof class_3222 player && player.field_13987 != null) {
            player.field_13987.send(new class_2743(player.method_5628(), pushed));
        } else {
            target.method_18799(pushed);
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(target, attacker, damage, damage, false);
    }

    /** Hand swing. */
    public void method_12052(class_2879 packet) {
    }

    /** The keys the client holds. */
    public void method_12067(class_2851 packet) {
        field_14140.method_63561(packet.input());
    }

    /** Client status: a dead player asks to respawn. */
    public void method_12068(class_2799 packet) {
        if (packet.mode() == class_2799.class_2800.field_12774 && field_14140.method_29504()) {
            field_14140.server.method_3760().respawn(field_14140);
        }
    }
}
