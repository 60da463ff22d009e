// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import com.mojang.brigadier.Message;

/** Chat text (Text); a literal string here. */
public record class_2561(String getString) implements Message {
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }
}
