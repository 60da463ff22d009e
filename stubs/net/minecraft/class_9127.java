// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A protocol's state (NetworkState). */
public interface class_9127<T> {
}
