/*
 * Registers a cmaesp command tree whose subcommands spawn, remove, inspect and reconfigure named
 * agents held in AgentRegistry. Every subcommand that takes a name runs it through validateName,
 * either directly or via require, before any registry lookup. A malformed name therefore reports
 * the format error rather than an unknown agent. Handlers return 1 on success, while list and
 * clearAll return counts. Failures surface as CommandSyntaxException built from the shared
 * exception types or from ad-hoc ones.
 */
package peldedor.command;

import peldedor.PeldeDor;
import peldedor.agent.Agent;
import peldedor.agent.AgentRegistry;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CmaespCommand {

    /**
     * Shared exception types with fixed messages; each create() call yields a fresh
     * CommandSyntaxException.
     */
    private static final SimpleCommandExceptionType INVALID_NAME =
            new SimpleCommandExceptionType(class_2561.method_43470("Name must be 3-16 characters using only letters, digits or underscore"));
    private static final SimpleCommandExceptionType UNKNOWN_AGENT =
            new SimpleCommandExceptionType(class_2561.method_43470("No agent with that name"));
    private static final SimpleCommandExceptionType ALREADY_EXISTS =
            new SimpleCommandExceptionType(class_2561.method_43470("An agent with that name already exists"));

    private CmaespCommand() {
    }

    /**
     * Names are parsed with StringArgumentType.word(), so they arrive as one unquoted token, and
     * the 3-16 character rule is applied later by validateName. spawn anchors on the executing
     * player, while spawnAt anchors on a player argument. attackRange has two executable forms: a
     * name alone queries, and a name plus a distance (parsed with lower bound 0) sets.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("cmaesp")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9247("spawn")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(ctx -> spawn(ctx, executingPlayer(ctx.getSource())))))
                .then(class_2170.method_9247("spawnAt")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> spawn(ctx, class_2186.method_9315(ctx, "player"))))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(CmaespCommand::remove)))
                .then(class_2170.method_9247("toggle")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(CmaespCommand::toggle)))
                .then(class_2170.method_9247("mode")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(CmaespCommand::mode)))
                .then(class_2170.method_9247("attackRange")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(CmaespCommand::attackRangeQuery)
                                .then(class_2170.method_9244("distance", DoubleArgumentType.doubleArg(0))
                                        .executes(CmaespCommand::attackRange))))
                .then(class_2170.method_9247("status")
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(CmaespCommand::status)))
                .then(class_2170.method_9247("list")
                        .executes(CmaespCommand::list))
                .then(class_2170.method_9247("clearAll")
                        .executes(CmaespCommand::clearAll)));
    }

    /**
     * Yields null when the source's entity is absent or not a class_3222, which makes spawn fall
     * back to the level's spawn position.
     */
    private static class_3222 executingPlayer(class_2168 source) {
        return source.method_9228() instanceof class_3222 player ? player : null;
    }

    /**
     * The duplicate check runs before any position is computed, so an existing name fails without
     * touching the world. With an anchor, the agent takes the anchor's level and exact
     * coordinates. Without one, the integer spawn position is offset by 0.5 on x and z, so (10,
     * 64, -3) becomes 10.5, 64, -2.5.
     */
    private static int spawn(CommandContext<class_2168> ctx, class_3222 anchor) throws CommandSyntaxException {
        String name = validateName(StringArgumentType.getString(ctx, "name"));
        if (AgentRegistry.byName(name) != null) {
            throw ALREADY_EXISTS.create();
        }
        class_2168 source = ctx.getSource();
        class_3218 level;
        double x;
        double y;
        double z;
        if (anchor != null) {
            level = anchor.method_51469();
            x = anchor.method_23317();
            y = anchor.method_23318();
            z = anchor.method_23321();
        } else {
            level = source.method_9211().method_30002();
            class_2338 spawn = level.method_74854().method_74897();
            x = spawn.method_10263() + 0.5;
            y = spawn.method_10264();
            z = spawn.method_10260() + 0.5;
        }
        Agent agent;
        // Any Throwable from create, errors included, is logged with its stack trace and rethrown
        // as a command failure carrying the throwable's toString.
        try {
            agent = AgentRegistry.create(source.method_9211(), level, name, x, y, z);
        } catch (Throwable t) {
            PeldeDor.LOGGER.error("Could not spawn agent {}", name, t);
            throw new SimpleCommandExceptionType(class_2561.method_43470("Spawn failed: " + t)).create();
        }
        // The reported position is read back from the created entity, so it shows where create
        // placed the agent rather than the requested x, y, z, rounded to one decimal.
        class_3222 entity = agent.entity();
        String where = String.format("%.1f %.1f %.1f",
                entity.method_23317(), entity.method_23318(), entity.method_23321());
        source.method_9226(() -> class_2561.method_43470("Spawned " + name + " at " + where), true);
        return 1;
    }

    /**
     * AgentRegistry.remove's false result is the only signal that the name was unknown.
     */
    private static int remove(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String name = validateName(StringArgumentType.getString(ctx, "name"));
        class_2168 source = ctx.getSource();
        if (!AgentRegistry.remove(source.method_9211(), name)) {
            throw UNKNOWN_AGENT.create();
        }
        source.method_9226(() -> class_2561.method_43470("Removed " + name), true);
        return 1;
    }

    /**
     * Flips the current combat flag, so two calls restore the original state; enabled is captured
     * as a final local for the feedback lambda.
     */
    private static int toggle(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Agent agent = require(StringArgumentType.getString(ctx, "name"));
        boolean enabled = !agent.combatEnabled();
        agent.setCombatEnabled(enabled);
        ctx.getSource().method_9226(
                () -> class_2561.method_43470(agent.name() + " combat: " + (enabled ? "on" : "off")), true);
        return 1;
    }

    /**
     * Two-way cycle: OPTIMIZE becomes USE, and any other mode, USE included, becomes OPTIMIZE.
     */
    private static int mode(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Agent agent = require(StringArgumentType.getString(ctx, "name"));
        Agent.Mode next = agent.mode() == Agent.Mode.OPTIMIZE ? Agent.Mode.USE : Agent.Mode.OPTIMIZE;
        agent.setMode(next);
        ctx.getSource().method_9226(
                () -> class_2561.method_43470(agent.name() + " mode: " + next.name()), true);
        return 1;
    }

    private static int status(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Agent agent = require(StringArgumentType.getString(ctx, "name"));
        class_3222 entity = agent.entity();
        // An agent without an entity reports 0 health instead of failing the whole status line.
        float health = entity == null ? 0f : entity.method_6032();
        // cooldownProgress is printed with %s, so it appears in its plain string form, while the
        // other numbers are rounded as shown.
        String line = String.format(
                "%s | combat=%s | mode=%s | sigma=%.4f | gen=%d | history=%d | hp=%.1f | cooldown=%s | range=%.2f",
                agent.name(), agent.combatEnabled() ? "on" : "off", agent.mode().name(),
                agent.strategy().sigma(), agent.strategy().generation(), agent.history().size(),
                health, agent.cooldownProgress(), agent.attackRange());
        ctx.getSource().method_9226(() -> class_2561.method_43470(line), false);
        return 1;
    }

    /**
     * Accepts distances in the inclusive range 0 to the agent's attackRangeLimit; with a limit of
     * 3.0, 3.0 is accepted and 3.01 is rejected with a message naming the limit.
     */
    private static int attackRange(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Agent agent = require(StringArgumentType.getString(ctx, "name"));
        double limit = agent.attackRangeLimit();
        double distance = DoubleArgumentType.getDouble(ctx, "distance");
        if (distance < 0 || distance > limit) {
            throw new SimpleCommandExceptionType(class_2561.method_43470(String.format(
                    "Distance must be between 0 and %.2f, the entity_interaction_range of %s", limit, agent.name())))
                    .create();
        }
        agent.setAttackRange(distance);
        // The confirmation reads attackRange() back after setting it, so it shows the value as
        // stored by setAttackRange.
        ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
                "%s attack distance: %.2f (max %.2f)", agent.name(), agent.attackRange(), limit)), true);
        return 1;
    }

    /**
     * Read-only counterpart of attackRange, used when no distance is given; it changes nothing.
     */
    private static int attackRangeQuery(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Agent agent = require(StringArgumentType.getString(ctx, "name"));
        ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
                "%s attack distance: %.2f (max %.2f)",
                agent.name(), agent.attackRange(), agent.attackRangeLimit())), false);
        return 1;
    }

    /**
     * An empty registry yields the "No agents" message and returns 0; otherwise one line is sent
     * per agent and the result is the size of all().
     */
    private static int list(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        if (AgentRegistry.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No agents"), false);
            return 0;
        }
        for (Agent agent : AgentRegistry.all()) {
            source.method_9226(() -> class_2561.method_43470(String.format(
                    "%s | combat=%s | mode=%s | gen=%d | sigma=%.4f",
                    agent.name(), agent.combatEnabled() ? "on" : "off", agent.mode().name(),
                    agent.strategy().generation(), agent.strategy().sigma())), false);
        }
        return AgentRegistry.all().size();
    }

    /**
     * Each name from names() is passed to remove, and only successful removals are counted.
     */
    private static int clearAll(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        int removed = 0;
        for (String name : AgentRegistry.names()) {
            if (AgentRegistry.remove(source.method_9211(), name)) {
                removed++;
            }
        }
        // Copied into a separate local because the feedback lambda can only capture effectively
        // final variables, and removed is incremented in the loop.
        int count = removed;
        source.method_9226(() -> class_2561.method_43470("Removed " + count + " agent(s)"), true);
        return count;
    }

    /**
     * Shared lookup for handlers that need an existing agent: format check first, then the
     * unknown-agent error if the registry has no match.
     */
    private static Agent require(String rawName) throws CommandSyntaxException {
        String name = validateName(rawName);
        Agent agent = AgentRegistry.byName(name);
        if (agent == null) {
            throw UNKNOWN_AGENT.create();
        }
        return agent;
    }

    private static String validateName(String name) throws CommandSyntaxException {
        // Length is checked before the pattern, and both must pass. For example, "ab" fails on
        // length, "bad-name" fails on the hyphen, and "Bot_01" passes. The name is returned
        // unchanged, with no case folding.
        if (name.length() < 3 || name.length() > 16 || !name.matches("[A-Za-z0-9_]+")) {
            throw INVALID_NAME.create();
        }
        return name;
    }
}
