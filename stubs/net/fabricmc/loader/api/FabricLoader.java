// Stand-in for Fabric, which the game loads: not part of the mod.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The loader: here only the game's config folder, config/ under the working directory. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
