// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The server's players (PlayerManager). */
public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** A client joins: the player gets its handler, enters the lists and is teleported. */
    public void method_14570(class_2535 connection, class_3222 player, class_8792 clientData) {
        class_3244 handler = new class_3244(connection, player);
        player.method_51469().players.add(player);
        players.add(player);
        handler.requestTeleport();
    }

    public void method_14611(class_3222 player) {
        player.method_51469().players.remove(player);
        players.remove(player);
        player.method_31472();
    }

    /** The player of that name, or {@code null}. */
    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.profile.name().equals(name)) {
                return player;
            }
        }
        return null;
    }

    /** A new player with the same profile, at the world spawn, takes the dead one's place. */
    void respawn(class_3222 dead) {
        class_3218 world = dead.method_51469();
        class_3222 reborn = new class_3222(dead.server, world, dead.profile, class_8791.method_53821());
        class_2338 spawn = world.method_74854().method_74897();
        reborn.method_5814(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5);
        class_3244 handler = dead.field_13987;
        handler.field_14140 = reborn;
        reborn.field_13987 = handler;
        world.players.set(world.players.indexOf(dead), reborn);
        players.set(players.indexOf(dead), reborn);
        dead.method_31472();
    }
}
