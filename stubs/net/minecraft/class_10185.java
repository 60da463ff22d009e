// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** The movement keys a client holds (PlayerInput). */
public record class_10185(boolean forward, boolean backward, boolean left, boolean right,
                          boolean jump, boolean sneak, boolean sprint) {
    public static final class_10185 field_54098 = new class_10185(false, false, false, false, false, false, false);
}
