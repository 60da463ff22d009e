// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** An item lying in the world (ItemEntity). */
public class class_1542 extends class_1297 {
    private final class_1799 stack;

    public class_1542(class_3218 world, double x, double y, double z, class_1799 stack) {
        super(world);
        this.stack = stack;
        method_5814(x, y, z);
    }

    /** Cannot be picked up: its pickup delay, none here, has not run out. */
    public boolean method_6977() {
        return false;
    }

    public class_1799 method_6983() {
        return stack;
    }

    /** A player touched the item: it picks it up, and the item leaves the world. */
    public void method_5694(class_3222 player) {
        if (!method_31481() && !stack.method_7960()) {
            method_31472();
        }
    }
}
