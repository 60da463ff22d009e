// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The client's status request (ClientStatusC2SPacket). */
public record class_2799(class_2799.class_2800 mode) implements class_2596<class_2547> {
    public enum class_2800 {
        field_12774
    }
}
