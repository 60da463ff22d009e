// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A player's abilities (PlayerAbilities): flying and allowed to fly. */
public class class_1656 {
    public boolean field_7479;
    public boolean field_7478;
}
