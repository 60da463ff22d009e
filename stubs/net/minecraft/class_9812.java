// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** Why a connection ended (DisconnectionInfo). */
public class class_9812 {
}
