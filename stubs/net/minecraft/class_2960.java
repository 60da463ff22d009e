// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A namespaced id (Identifier). */
public record class_2960(String namespace, String path) {
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }
}
