/*
 * Keeps every agent in two maps and drives them from the server: AGENTS finds an agent by name,
 * and BY_ENTITY finds the agent that owns a given entity when a damage event arrives. create
 * builds the entity, the Agent and its AgentConnection, hands the connection to the server and
 * announces the player as loaded, and it registers the agent only once all of that has succeeded.
 * rebindEntity keeps BY_ENTITY pointing at the live entity after a respawn. tickAll and saveAll
 * walk a copy of the agents and isolate each agent's failure.
 */
package peldedor.agent;

import peldedor.PeldeDor;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10387;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

/** Creates, tracks and ticks all agents. */
public final class AgentRegistry {
    /**
     * A LinkedHashMap keeps creation order, so all() and names() list agents in the order they
     * were created.
     */
    private static final Map<String, Agent> AGENTS = new LinkedHashMap<>();
    /**
     * Lookup is by object identity, not equals, so only the exact instance that was registered
     * resolves; rebindEntity moves the key when the entity is replaced.
     */
    private static final Map<class_1297, Agent> BY_ENTITY = new IdentityHashMap<>();

    private AgentRegistry() {
    }

    public static Agent create(MinecraftServer server, class_3218 level,
                               String name, double x, double y, double z) {
        // A new random UUID is drawn on every call, so the same name gets a different id each time
        // it is created.
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        class_3222 entity = null;
        Agent agent = null;
        // Both are declared outside the try so that the catch can roll back whatever was built
        // before the failure.
        try {
            entity = new class_3222(server, level, profile,
                    class_8791.method_53821());
            entity.method_5684(false);
            entity.method_5814(x, y, z);
            entity.field_6037 = false;
            entity.method_18799(class_243.field_1353);

            agent = new Agent(name, entity, Agent.saveFileFor(name));
            // The connection is attached to the agent before the server receives it, so packets
            // sent while the player joins already find an owner with an entity.
            AgentConnection connection = new AgentConnection(agent);
            agent.attachConnection(connection);

            class_8792 cookie = class_8792.method_53824(profile, false);
            server.method_3760().method_14570(connection, entity, cookie);
            announceLoaded(entity);
        } catch (Throwable t) {
            // entity is null only if its constructor threw, and then there is nothing to roll
            // back.
            if (entity != null) {
                rollback(server, entity);
            }
            // Any Throwable is wrapped, including errors, so callers see one exception type with
            // the cause kept.
            throw new IllegalStateException(
                    "Could not create agent " + name, t);
        }
        // Registration comes last, so a failed create leaves both maps untouched.
        AGENTS.put(name, agent);
        BY_ENTITY.put(entity, agent);
        return agent;
    }

    /**
     * Hands the server the player-loaded packet that a real client sends once it
     * has joined.
     */
    static void announceLoaded(class_3222 player) {
        class_3244 listener = player.field_13987;
        if (listener != null) {
            listener.method_65306(new class_10387());
        }
    }

    /**
     * Moves the agent's registry entry from the entity it used to own to the one
     * created by a respawn, so damage events still resolve to the live entity.
     */
    static void rebindEntity(class_3222 old, class_3222 reborn) {
        // If old was never registered, nothing is added for reborn.
        Agent agent = BY_ENTITY.remove(old);
        if (agent != null) {
            BY_ENTITY.put(reborn, agent);
        }
    }

    /**
     * Undoes a partly completed creation: removes the player from the player
     * list, then discards the entity if it is still alive.
     */
    private static void rollback(MinecraftServer server, class_3222 entity) {
        // Each step has its own try, so a failure to remove from the list still lets the discard
        // run. Errors are swallowed because the exception from create is the one reported.
        try {
            server.method_3760().method_14611(entity);
        } catch (Throwable ignored) {
        }
        try {
            if (!entity.method_31481()) {
                entity.method_31472();
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean remove(MinecraftServer server, String name) {
        // The maps are updated before saving, so even if the save or the list removal throws, the
        // agent is gone from the registry and the method returns true.
        Agent agent = AGENTS.remove(name);
        if (agent == null) {
            return false;
        }
        class_3222 entity = agent.entity();
        if (entity != null) {
            BY_ENTITY.remove(entity);
        }
        try {
            agent.saveNow();
            if (entity != null) {
                server.method_3760().method_14611(entity);
            }
        } catch (Throwable t) {
            PeldeDor.LOGGER.warn("Failed to remove agent {}", name, t);
        }
        return true;
    }

    public static Agent byName(String name) {
        return AGENTS.get(name);
    }

    /**
     * Returns the map's live values view, not a copy, so it reflects later creates and removes;
     * names() returns a copy instead.
     */
    public static Collection<Agent> all() {
        return AGENTS.values();
    }

    public static List<String> names() {
        return new ArrayList<>(AGENTS.keySet());
    }

    public static boolean isEmpty() {
        return AGENTS.isEmpty();
    }

    public static void tickAll(MinecraftServer server) {
        if (AGENTS.isEmpty()) {
            return;
        }
        // Iterating a copy means a tick that creates or removes an agent cannot cause a
        // ConcurrentModificationException.
        for (Agent agent : new ArrayList<>(AGENTS.values())) {
            try {
                agent.tick();
            } catch (Throwable t) {
                // A failing agent is logged and skipped, and the remaining agents still tick.
                PeldeDor.LOGGER.error("Agent {} failed to tick",
                        agent.name(), t);
            }
        }
    }

    public static void saveAll(MinecraftServer server) {
        for (Agent agent : new ArrayList<>(AGENTS.values())) {
            try {
                agent.saveNow();
            } catch (Throwable t) {
                PeldeDor.LOGGER.warn("Failed to save agent {}",
                        agent.name(), t);
            }
        }
    }

    /**
     * Only forgets the agents; it neither saves them nor removes their entities from the server.
     */
    public static void clear() {
        AGENTS.clear();
        BY_ENTITY.clear();
    }

    /** Called when any entity takes damage; forwards to the owning agent. */
    public static void onEntityDamaged(class_1309 entity) {
        // This runs for every damaged entity; entities that are not agents simply miss in the
        // identity map.
        Agent agent = BY_ENTITY.get(entity);
        if (agent != null) {
            agent.onDamaged();
        }
    }
}
