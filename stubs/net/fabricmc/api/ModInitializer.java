// Stand-in for Fabric, which the game loads: not part of the mod.
package net.fabricmc.api;

/** A mod's entry point, called once when the game loads it. */
public interface ModInitializer {
    void onInitialize();
}
