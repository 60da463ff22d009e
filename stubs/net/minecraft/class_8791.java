// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The client's options (SyncedClientOptions). */
public record class_8791() {
    public static class_8791 method_53821() {
        return new class_8791();
    }
}
