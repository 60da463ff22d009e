// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The server moves the player and waits for the client to accept (PlayerPositionLookS2CPacket); comp_3133 is the teleport id. */
public record class_2708(int comp_3133) implements class_2596<class_2547> {
}
