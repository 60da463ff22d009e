// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The client attacks an entity (PlayerInteractEntityC2SPacket). */
public record class_2824(class_1297 entity, boolean sneaking) implements class_2596<class_2547> {
    public static class_2824 method_34206(class_1297 entity, boolean sneaking) {
        return new class_2824(entity, sneaking);
    }
}
