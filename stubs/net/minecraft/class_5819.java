// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import java.util.Random;

/** An entity's random source. */
public class class_5819 {
    private final Random random = new Random();

    public double method_43058() {
        return random.nextDouble();
    }
}
