// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The client accepts a teleport (TeleportConfirmC2SPacket). */
public record class_2793(int method_12086) implements class_2596<class_2547> {
}
