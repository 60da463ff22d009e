/*
 * Runs each cmaesp subcommand through a TestServer's dispatcher and compares its feedback or error
 * message word for word. Console commands run at level 4. runAs with Steve covers the spawn at the
 * player and the permission rule, where level 2 passes and level 1 is refused.
 */
package peldedor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_10185;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import peldedor.TestServer;
import peldedor.agent.AgentRegistry;

class CmaespCommandTest {
    /**
     * Expected text for names shorter than 3, longer than 16, or holding a character such as '-'.
     */
    private static final String BAD_NAME = "Name must be 3-16 characters using only letters, digits or underscore";

    private TestServer game;

    @BeforeEach
    void start() throws Exception {
        game = new TestServer();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void spawnAtTheWorldSpawnOrAtThePlayerWithValidNewNames() throws Exception {
        // The console spawns at the world spawn 0.5, 64, 0.5, while a spawn run as Steve uses his
        // position. Rejected names and duplicates add no player, so the world holds Steve, Bob and
        // Ann.
        assertEquals("Spawned Bob at 0.5 64.0 0.5", game.run("cmaesp spawn Bob"));
        assertEquals("Spawned Ann at 3.0 64.0 0.0", game.runAs(game.player("Steve"), 2, "cmaesp spawn Ann"));
        assertEquals(BAD_NAME, game.error("cmaesp spawn Bo"));
        assertEquals(BAD_NAME, game.error("cmaesp spawn Bo-b"));
        assertEquals("An agent with that name already exists", game.error("cmaesp spawn Bob"));
        assertEquals(3, game.world.method_18456().size());
    }

    @Test
    void spawnAtANamedPlayer() throws Exception {
        game.join("Alex", -5.0, 64.0, 7.0);
        // spawnAt uses the named player's position; an unknown name fails.
        assertEquals("Spawned Ann at -5.0 64.0 7.0", game.run("cmaesp spawnAt Ann Alex"));
        assertEquals("No player was found", game.error("cmaesp spawnAt Bob Nobody"));
    }

    @Test
    void removeTakesTheAgentOutOfTheWorld() throws Exception {
        game.run("cmaesp spawn Bob");
        // The entity is taken before removal, because the registry no longer knows Bob afterwards.
        class_3222 bob = AgentRegistry.byName("Bob").entity();
        assertEquals("Removed Bob", game.run("cmaesp remove Bob"));
        assertFalse(game.world.method_18456().contains(bob));
        // A second remove fails because the name has left the registry.
        assertEquals("No agent with that name", game.error("cmaesp remove Bob"));
    }

    @Test
    void toggleStopsCombatAndClearsTheKeys() throws Exception {
        game.run("cmaesp spawn Bob");
        // A forward probability of 1 makes the next tick press forward.
        AgentRegistry.byName("Bob").strategy().activeCandidate()[0] = 1.0;
        game.tick(1);
        assertTrue(AgentRegistry.byName("Bob").entity().input().forward());
        assertEquals("Bob combat: off", game.run("cmaesp toggle Bob"));
        // Three ticks after combat is turned off, the input equals class_10185.field_54098.
        game.tick(3);
        assertEquals(class_10185.field_54098, AgentRegistry.byName("Bob").entity().input());
        assertEquals("Bob combat: on", game.run("cmaesp toggle Bob"));
    }

    @Test
    void modeSwitchesBetweenOptimizeAndUse() throws Exception {
        game.run("cmaesp spawn Bob");
        // Each call flips the mode, starting from OPTIMIZE.
        assertEquals("Bob mode: USE", game.run("cmaesp mode Bob"));
        assertEquals("Bob mode: OPTIMIZE", game.run("cmaesp mode Bob"));
    }

    @Test
    void attackRangeIsShownAndSetWithinTheReach() throws Exception {
        game.run("cmaesp spawn Bob");
        // Both the default and the maximum are 3.00, Bob's entity_interaction_range. A value above
        // it fails with the command's own message and a negative one with the argument parser's;
        // neither failure changes the stored 2.50.
        assertEquals("Bob attack distance: 3.00 (max 3.00)", game.run("cmaesp attackRange Bob"));
        assertEquals("Bob attack distance: 2.50 (max 3.00)", game.run("cmaesp attackRange Bob 2.5"));
        assertEquals("Distance must be between 0 and 3.00, the entity_interaction_range of Bob",
                game.error("cmaesp attackRange Bob 3.5"));
        assertEquals("Double must not be less than 0.0, found -1.0", game.error("cmaesp attackRange Bob -1"));
        assertEquals("Bob attack distance: 2.50 (max 3.00)", game.run("cmaesp attackRange Bob"));
    }

    @Test
    void statusListAndClearAll() throws Exception {
        assertEquals("No agents", game.run("cmaesp list"));
        game.run("cmaesp spawn Bob");
        game.run("cmaesp spawn Ann");
        // status adds hp, cooldown and range to the fields list shows. list prints one line per
        // agent, here Bob before Ann as spawned, and clearAll reports how many it removed.
        assertEquals("Bob | combat=on | mode=OPTIMIZE | sigma=1.0000 | gen=0 | history=0 | hp=20.0"
                + " | cooldown=0% | range=3.00", game.run("cmaesp status Bob"));
        assertEquals("Bob | combat=on | mode=OPTIMIZE | gen=0 | sigma=1.0000\n"
                + "Ann | combat=on | mode=OPTIMIZE | gen=0 | sigma=1.0000", game.run("cmaesp list"));
        assertEquals("Removed 2 agent(s)", game.run("cmaesp clearAll"));
        assertTrue(AgentRegistry.isEmpty());
    }

    @Test
    void onlyGameMastersMayRunIt() throws Exception {
        class_3222 steve = game.player("Steve");
        // Level 1 is refused with a CommandSyntaxException; level 2 is enough.
        assertThrows(CommandSyntaxException.class, () -> game.runAs(steve, 1, "cmaesp list"));
        assertEquals("No agents", game.runAs(steve, 2, "cmaesp list"));
    }
}
