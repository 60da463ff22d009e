// Replacement for Brigadier, written from the mod's calls: not part of the mod.
package com.mojang.brigadier;

/** Text that a command error carries. */
public interface Message {
    String getString();
}
