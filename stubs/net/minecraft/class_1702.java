// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A player's hunger (HungerManager); a player here is always fed. */
public class class_1702 {
    private int foodLevel = 20;

    /** Enough food to sprint. */
    public boolean method_75882() {
        return foodLevel > 6;
    }
}
