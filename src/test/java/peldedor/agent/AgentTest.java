/*
 * Drives agents end to end on a TestServer: spawning by command, fighting the nearest player, the
 * optimisation loop and its recall of history, respawning after death, the agent's connection,
 * item pickup and saving to disk. Most tests start from spawnStill, which zeroes every candidate
 * so that no movement key is ever pressed and only combat acts. Tests then tick the server and
 * read positions, values and inputs back from the entities.
 */
package peldedor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.class_10185;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2743;
import net.minecraft.class_2824;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import peldedor.TestServer;
import peldedor.cma.CmaesStrategy;
import peldedor.memory.HistoryLibrary;

class AgentTest {
    /**
     * Press probabilities in Params order: forward at 1 and every other key at 0. FORWARD_KEYS is
     * the input record expected from an agent driven by these values.
     */
    private static final double[] FORWARD_ONLY = {1, 0, 0, 0, 0, 0, 0};
    private static final class_10185 FORWARD_KEYS = new class_10185(true, false, false, false, false, false, false);

    /**
     * A new server is built before every test and stopped after it, so agents and saves never
     * carry over.
     */
    private TestServer game;

    @BeforeEach
    void start() throws Exception {
        game = new TestServer();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Spawns an agent at the world spawn whose every candidate presses no key. */
    private Agent spawnStill(String name) throws Exception {
        // With no entity behind the command, the agent appears at the world spawn, 0.5, 64, 0.5.
        game.run("cmaesp spawn " + name);
        Agent agent = AgentRegistry.byName(name);
        // Fills each candidate array returned by candidates() with 0.0, so every key's press
        // probability is zero.
        for (double[] candidate : agent.strategy().candidates()) {
            Arrays.fill(candidate, 0.0);
        }
        return agent;
    }

    /** Steve's client attacks {@code target} with a full charge. */
    private void steveHits(class_3222 target) {
        class_3222 steve = game.player("Steve");
        steve.field_6273 = 5;
        steve.field_13987.method_12062(class_2824.method_34206(target, false));
    }

    @Test
    void fightsTheNearestPlayerFacingItOnlyInRangeAndCharged() throws Exception {
        // Alex stands about 11.5 blocks from Bob at 0.5, 64, 0.5, and Steve about 2.55, so Steve
        // is the nearest player.
        class_3222 alex = game.join("Alex", 0.5, 64.0, 12.0);
        class_3222 steve = game.player("Steve");
        Agent bob = spawnStill("Bob");
        // A range of 1 is below Steve's distance of about 2.55. Over 20 ticks Bob only turns
        // toward him, and Steve keeps 20.
        game.run("cmaesp attackRange Bob 1");
        game.tick(20);
        assertEquals(20.0f, steve.method_6032());
        float yaw = bob.entity().method_36454();
        // Steve lies toward +x from Bob, and a yaw near -90 degrees faces +x in Minecraft's
        // convention.
        assertTrue(yaw > -100 && yaw < -80, "yaw " + yaw);

        // At range 3 Steve can be reached: the first tick hits (20 to 19), the next four land
        // nothing, and the sixth tick hits again (19 to 18). So hits come every fifth tick.
        game.run("cmaesp attackRange Bob 3");
        game.tick(1);
        assertEquals(19.0f, steve.method_6032());
        game.tick(4);
        assertEquals(19.0f, steve.method_6032());
        game.tick(1);
        assertEquals(18.0f, steve.method_6032());
        // Alex, farther away, is never hit.
        assertEquals(20.0f, alex.method_6032());

        // Overwrites the active candidate in place. With probabilities of exactly 1 and 0 the next
        // tick's input is deterministic: forward alone.
        System.arraycopy(FORWARD_ONLY, 0, bob.strategy().activeCandidate(), 0, 7);
        game.tick(1);
        assertEquals(FORWARD_KEYS, bob.entity().input());
    }

    @Test
    void twoAgentsSideBySideDamageEachOther() throws Exception {
        // Steve is moved far off so that the two agents are each other's nearest player.
        game.player("Steve").method_5814(100.0, 64.0, 100.0);
        Agent bob = spawnStill("Bob");
        Agent ann = spawnStill("Ann");
        game.tick(30);
        assertTrue(bob.entity().method_6032() < 20.0f);
        assertTrue(ann.entity().method_6032() < 20.0f);
    }

    @Test
    void optimizeScoresEveryCandidateTwiceThenUpdatesAndUseRecallsTheHistory() throws Exception {
        Agent bob = spawnStill("Bob");
        int ticks = 0;
        // Ticks until the first generation update, capped at 3000 so a stalled loop fails the
        // assertions instead of hanging.
        while (bob.strategy().generation() == 0 && ticks < 3000) {
            game.tick(1);
            ticks++;
        }
        assertEquals(1, bob.strategy().generation());
        // Each of the LAMBDA candidates is scored over ROUNDS_PER_CANDIDATE windows of
        // WINDOW_TICKS ticks, so the update cannot come before their product.
        assertTrue(ticks >= CmaesStrategy.LAMBDA * Agent.ROUNDS_PER_CANDIDATE * Agent.WINDOW_TICKS, "ticks " + ticks);
        // One history record is stored per candidate of the finished generation.
        assertEquals(CmaesStrategy.LAMBDA, bob.history().size());
        assertArrayEqualsNot(Params.defaults(), bob.strategy().mean());

        // Leaves a single record holding FORWARD_ONLY and zeroes the mean. A forward input after
        // switching to USE mode can then come only from the recalled record, not from the mean.
        bob.history().clear();
        bob.history().add(new HistoryLibrary.Record(FORWARD_ONLY.clone(), StateStyle.DEFAULT_STYLE.clone(), 0.0));
        Arrays.fill(bob.strategy().mean(), 0.0);
        game.run("cmaesp mode Bob");
        game.tick(1);
        assertEquals(FORWARD_KEYS, bob.entity().input());
    }

    private static void assertArrayEqualsNot(double[] expected, double[] actual) {
        assertFalse(Arrays.equals(expected, actual), Arrays.toString(actual));
    }

    @Test
    void aKilledAgentRespawnsAndFightsOn() throws Exception {
        Agent bob = spawnStill("Bob");
        // Twenty charged hits make method_29504 true. One tick later the agent holds a new entity
        // at 20, present in the world in place of the old one, and within ten more ticks it has
        // hit Steve.
        class_3222 dead = bob.entity();
        for (int i = 0; i < 20; i++) {
            steveHits(dead);
        }
        assertTrue(dead.method_29504());
        game.tick(1);
        class_3222 reborn = bob.entity();
        assertNotSame(dead, reborn);
        assertEquals(20.0f, reborn.method_6032());
        assertTrue(game.world.method_18456().contains(reborn));
        assertFalse(game.world.method_18456().contains(dead));
        game.tick(10);
        assertTrue(game.player("Steve").method_6032() < 20.0f);
    }

    @Test
    void theFakeConnectionAcceptsTheTeleportAndAppliesOnlyItsOwnKnockback() throws Exception {
        Agent bob = spawnStill("Bob");
        // Combat is switched off so the agent presses no keys of its own while the pushes below
        // act on it.
        game.run("cmaesp toggle Bob");
        class_3222 entity = bob.entity();
        // The agent's connection does not wait for a teleport confirmation, unlike Steve's.
        assertFalse(entity.field_13987.awaitingTeleport());
        assertTrue(game.player("Steve").field_13987.awaitingTeleport());

        // A velocity packet carrying Steve's id, not Bob's, is fed into Bob's connection. Bob's x
        // stays at 0.5, so a packet for another entity is not applied to him.
        entity.field_13987.connection().method_10752(
                new class_2743(game.player("Steve").method_5628(), new class_243(1.0, 0.0, 0.0)), null);
        game.tick(1);
        assertEquals(0.5, entity.method_23317(), 1e-9);

        // After Steve's hit, the velocity object is still the same one. The push shows only on the
        // next tick, which moves Bob's z from 0.5 to 0.9 while x stays 0.5.
        game.player("Steve").method_36456(0.0f);
        class_243 velocity = entity.method_18798();
        steveHits(entity);
        assertSame(velocity, entity.method_18798());
        game.tick(1);
        assertEquals(0.9, entity.method_23321(), 1e-9);
        assertEquals(0.5, entity.method_23317(), 1e-9);
    }

    @Test
    void picksUpItemsBesideIt() throws Exception {
        spawnStill("Bob");
        // The near item lies about 0.71 from Bob at 0.5, 64, 0.5, the far one about 13.4. After
        // one tick only the near one reports method_31481.
        class_1542 near = new class_1542(game.world, 1.0, 64.0, 1.0, new class_1799(1));
        class_1542 far = new class_1542(game.world, 10.0, 64.0, 10.0, new class_1799(1));
        game.world.method_8649(near);
        game.world.method_8649(far);
        game.tick(1);
        assertTrue(near.method_31481());
        assertFalse(far.method_31481());
    }

    /**
     * Reads the save file straight from disk, so the assertions see what was written rather than
     * the state in memory.
     */
    private static JsonObject saved(String name) throws Exception {
        return JsonParser.parseString(Files.readString(Agent.saveFileFor(name))).getAsJsonObject();
    }

    @Test
    void stateIsSavedAndResumedUnderTheSameName() throws Exception {
        Agent bob = spawnStill("Bob");
        game.run("cmaesp toggle Bob");
        // The toggle alone has already written the save, before any remove.
        assertFalse(saved("Bob").get("combatEnabled").getAsBoolean());
        game.run("cmaesp mode Bob");
        game.run("cmaesp attackRange Bob 2");
        // Forces a generation update so that gen=1 after respawning shows the strategy state was
        // restored.
        bob.strategy().updateGeneration();
        bob.history().add(new HistoryLibrary.Record(FORWARD_ONLY.clone(), StateStyle.DEFAULT_STYLE.clone(), 1.0));
        // Removing writes the one record. Spawning the same name then reloads combat off, USE
        // mode, gen 1, one record and range 2.
        game.run("cmaesp remove Bob");
        assertEquals(1, saved("Bob").getAsJsonArray("history").size());

        game.run("cmaesp spawn Bob");
        assertTrue(game.run("cmaesp status Bob").matches(
                "Bob \\| combat=off \\| mode=USE \\| sigma=\\S+ \\| gen=1 \\| history=1 \\| .* \\| range=2\\.00"));

        AgentRegistry.byName("Bob").history().add(
                new HistoryLibrary.Record(FORWARD_ONLY.clone(), StateStyle.DEFAULT_STYLE.clone(), 1.0));
        // Stopping the server empties the registry and saves again, now with two records.
        game.stop();
        assertTrue(AgentRegistry.isEmpty());
        assertEquals(2, saved("Bob").getAsJsonArray("history").size());
    }

    @Test
    void aCorruptSaveIsIgnored() throws Exception {
        Path file = Agent.saveFileFor("Bob");
        Files.createDirectories(file.getParent());
        // Truncated JSON. The spawn falls back to a fresh agent in OPTIMIZE mode with empty
        // history and generation 0, even though the mode field could be read.
        Files.writeString(file, "{\"mode\": \"USE\", \"history\": [");
        game.run("cmaesp spawn Bob");
        Agent bob = AgentRegistry.byName("Bob");
        assertEquals(Agent.Mode.OPTIMIZE, bob.mode());
        assertEquals(0, bob.history().size());
        assertEquals(0, bob.strategy().generation());
    }
}
