// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** What a connecting client brings (ConnectedClientData). */
public record class_8792(GameProfile profile, boolean transferred) {
    public static class_8792 method_53824(GameProfile profile, boolean transferred) {
        return new class_8792(profile, transferred);
    }
}
