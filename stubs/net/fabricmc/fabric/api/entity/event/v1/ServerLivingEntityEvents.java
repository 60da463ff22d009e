// Stand-in for Fabric, which the game loads: not part of the mod.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
    /** Fired after a living entity has taken damage. */
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(listeners ->
            (entity, source, baseDamageTaken, damageTaken, blocked) -> {
                for (AfterDamage listener : listeners) {
                    listener.afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
                }
            });

    private ServerLivingEntityEvents() {
    }

    @FunctionalInterface
    public interface AfterDamage {
        /** {@code source} is the attacking entity in the stand-in. */
        void afterDamage(class_1309 entity, Object source, float baseDamageTaken, float damageTaken, boolean blocked);
    }
}
