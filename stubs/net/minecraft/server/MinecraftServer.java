// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft.server;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

/** The game's server: one overworld, spawn at 0, 64, 0, and its player manager. */
public class MinecraftServer {
    private final class_3218 overworld = new class_3218(new class_2338(0, 64, 0));
    private final class_3324 playerManager = new class_3324();

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3218 method_30002() {
        return overworld;
    }
}
