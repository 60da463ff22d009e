/*
 * Runs a scripted server session driven by standard input. It builds the server and one player at
 * (3, 64, 0) and connects him to the server. It then initializes the mod and fires the
 * command-registration event into a fresh dispatcher. Each input line then fires the end-of-tick
 * event N times or runs as a console command. At end of input the stopping and stopped events
 * fire, in that order.
 */
package example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_2799;
import net.minecraft.class_3222;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.server.MinecraftServer;

import peldedor.PeldeDor;

/**
 * Does the game's part on the stand-in server: one player, Steve, joins; the mod
 * is loaded; console lines are read from standard input. A line that is a number
 * N runs N server ticks; any other line is a console command.
 */
public final class ConsoleServer {
    private ConsoleServer() {
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Steve");
        class_3222 steve = new class_3222(server, server.method_30002(), profile, class_8791.method_53821());
        steve.method_5814(3.0, 64.0, 0.0);
        server.method_3760().method_14570(new class_2535(class_2598.field_11941), steve,
                class_8792.method_53824(profile, false));

        // Initializing first means any listeners the mod registers exist before the registration
        // event is invoked, so the dispatcher receives its commands.
        new PeldeDor().onInitialize();
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        // A null entity with permission level 4 acts as the console, and its feedback text goes to
        // standard output.
        class_2168 console = new class_2168(server, null, 4, text -> System.out.println(text.getString()));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            // After trimming, "20" runs 20 ticks, "0" runs none, and "-3" is not all digits, so it
            // goes to the dispatcher. Digits beyond int range make parseInt throw, which ends
            // main.
            if (line.matches("\\d+")) {
                for (int tick = Integer.parseInt(line); tick > 0; tick--) {
                    // Listeners see the tick before the death check, so a death in this tick is
                    // answered in the same iteration.
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                    // Steve's client asks to respawn once he has died.
                    steve = server.method_3760().method_14566("Steve");
                    if (steve.method_29504()) {
                        steve.field_13987.method_12068(new class_2799(class_2799.class_2800.field_12774));
                    }
                }
            } else if (!line.isEmpty()) {
                try {
                    dispatcher.execute(line, console);
                } catch (CommandSyntaxException e) {
                    // A syntax error is printed and reading continues, but any other exception
                    // from a command ends the session.
                    System.out.println(e.getMessage());
                }
            }
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
