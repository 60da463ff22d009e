// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** An entity's new velocity (EntityVelocityUpdateS2CPacket): its id and the velocity. */
public record class_2743(int method_11818, class_243 method_73085) implements class_2596<class_2547> {
}
