// Stand-in for Mojang's authlib, as the game ships it: not part of the mod.
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: id and name. */
public record GameProfile(UUID id, String name) {
}
