// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

/** A raycast's result against blocks (BlockHitResult). */
public class class_3965 extends class_239 {
    public class_3965(class_239.class_240 type) {
        super(type);
    }
}
