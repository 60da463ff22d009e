// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A world (ServerWorld): flat ground without blocks, its players and its other entities. */
public class class_3218 {
    private final SpawnPoint spawn;
    final List<class_3222> players = new ArrayList<>();
    final List<class_1297> entities = new ArrayList<>();

    public class_3218(class_2338 spawn) {
        this.spawn = new SpawnPoint(spawn);
    }

    public List<class_3222> method_18456() {
        return players;
    }

    /** Adds an entity to the world. */
    public boolean method_8649(class_1297 entity) {
        // Always succeeds, even twice, while the game refuses an entity whose UUID is already
        // present.
        return entities.add(entity);
    }

    /** The entities of {@code type} whose box meets {@code box}. */
    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        List<T> found = new ArrayList<>();
        List<class_1297> all = new ArrayList<>(entities);
        all.addAll(players);
        for (class_1297 entity : all) {
            if (type.isInstance(entity) && !entity.method_31481() && entity.method_5829().intersects(box)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** A raycast: there are no blocks, so it always misses. */
    public class_3965 method_17742(class_3959 context) {
        return new class_3965(class_239.class_240.field_1333);
    }

    public SpawnPoint method_74854() {
        return spawn;
    }

    /** The world's spawn point. */
    public record SpawnPoint(class_2338 method_74897) {
    }
}
