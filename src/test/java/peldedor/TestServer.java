/*
 * Builds a fresh game for each test: it empties the agents' save folder, runs the mod initializer
 * once per JVM, registers the mod's commands into a dispatcher of its own and joins Steve. Tests
 * then drive it through run, runAs and error for commands, tick for the server loop and stop for
 * the shutdown events. The feedback list is shared between calls and cleared by every runAs, so
 * each call returns only the lines of its own command.
 */
package peldedor;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_2799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import peldedor.agent.Agent;

/** The stand-in server joined as the example joins it: Steve at 3, 64, 0, the mod and its commands. */
public final class TestServer {
    /**
     * Static, so PeldeDor.onInitialize runs only on the first construction in the JVM, however
     * many tests build a TestServer.
     */
    private static boolean modLoaded;

    public final MinecraftServer server = new MinecraftServer();
    public final class_3218 world = server.method_30002();
    /**
     * Each instance has its own dispatcher, so the registration in the constructor fills a new
     * command tree every time.
     */
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /**
     * Gathers the text of each message sent to the command source built in runAs.
     */
    private final List<String> feedback = new ArrayList<>();

    /** Starts from an empty config folder. */
    public TestServer() throws IOException {
        // The parent of any agent's save file is the folder holding every save. Reverse path order
        // puts children before their directories, so Files.delete never meets a non-empty folder
        // and no save carries over from one test to the next.
        Path saves = Agent.saveFileFor("any").getParent();
        if (Files.exists(saves)) {
            try (Stream<Path> files = Files.walk(saves)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        // Guarded by the static flag so a second fixture in the same JVM skips the initializer.
        if (!modLoaded) {
            new PeldeDor().onInitialize();
            modLoaded = true;
        }
        // Fires the command registration event into this fixture's dispatcher, with null for the
        // registry access and environment arguments.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        join("Steve", 3.0, 64.0, 0.0);
    }

    /**
     * Creates a player with a random UUID under the given name and places it at x, y, z. It is
     * then handed to the player list with a new connection, which is what lets player() find it by
     * name later.
     */
    public class_3222 join(String name, double x, double y, double z) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        class_3222 player = new class_3222(server, world, profile, class_8791.method_53821());
        player.method_5814(x, y, z);
        server.method_3760().method_14570(new class_2535(class_2598.field_11941), player,
                class_8792.method_53824(profile, false));
        return player;
    }

    public class_3222 player(String name) {
        return server.method_3760().method_14566(name);
    }

    /** Runs a console command; returns its feedback, a line each. */
    public String run(String command) throws CommandSyntaxException {
        // No entity and level 4, the highest permission level, so console commands pass every
        // permission check.
        return runAs(null, 4, command);
    }

    public String runAs(class_1297 entity, int permissionLevel, String command) throws CommandSyntaxException {
        feedback.clear();
        // Each message's text is appended as it arrives. Joining with newlines gives one line per
        // message, or an empty string when the command sent none.
        dispatcher.execute(command, new class_2168(server, entity, permissionLevel, text -> feedback.add(text.getString())));
        return String.join("\n", feedback);
    }

    /** The message of the error a console command fails with. */
    public String error(String command) {
        // Fails the test unless the command throws CommandSyntaxException.
        return assertThrows(CommandSyntaxException.class, () -> run(command)).getMessage();
    }

    /** Server ticks; a dead Steve asks to respawn, as his client would. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            // Steve is looked up again every tick so that an entity replaced by a respawn is used.
            // The packet is sent only while method_29504 is true.
            class_3222 steve = player("Steve");
            if (steve != null && steve.method_29504()) {
                steve.field_13987.method_12068(new class_2799(class_2799.class_2800.field_12774));
            }
        }
    }

    public void stop() {
        // Fires stopping before stopped, in shutdown order; AgentTest relies on this to find every
        // agent saved and the registry empty afterwards.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
