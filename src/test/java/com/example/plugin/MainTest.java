/*
 * Builds a fresh Server over a temporary plugins folder for each test, enables the plug-in from
 * its plugin.yml, and drives it with lines such as join, tp and player commands. Player schedulers
 * advance only when a test calls ticks, so the three-second waits are counted exactly: nothing
 * happens at tick 59, and the move comes at tick 60. Each test then checks player locations and
 * game modes, or the whole captured standard output. start swaps System.out for a buffer before
 * the server is built, and restoreOutput swaps it back after every test. Config checks reread
 * config.yml from disk, so they see only what the plug-in has saved.
 */
package com.example.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in by its own plugin.yml into the stand-in server and plays it by console lines. */
class MainTest {
    /**
     * Equals the server's spawn, where join places every player, so it shows that a player has not
     * moved or has come back.
     */
    private static final Location SPAWN = new Location(0, 64, 0);
    /**
     * Target of the "tp ... 5 5 5" lines, so it tells a player who stayed put from one who was
     * moved home or to spawn.
     */
    private static final Location AWAY = new Location(5, 5, 5);
    /** Lets assertLinesMatch pass over any lines. */
    private static final String SKIP = ">> >>";
    /**
     * Kept so restoreOutput can put back the real stream that start replaces.
     */
    private static final PrintStream STDOUT = System.out;

    /**
     * JUnit gives each test a new empty folder, so every test starts without a config.yml unless
     * it writes one itself.
     */
    @TempDir
    File plugins;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * Output must be redirected before load, since load enables the plug-in and anything printed
     * from then on has to land in out; the lines then run with no ticks in between.
     */
    private void start(String... lines) throws Exception {
        System.setOut(new PrintStream(out, true));
        server = new Server(plugins);
        server.load(getClass().getClassLoader());
        run(lines);
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(STDOUT);
    }

    private void run(String... lines) {
        for (String line : lines) server.line(line);
    }

    /**
     * Only players still online have their schedulers advanced, so a player who quit has no
     * waiting task run.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    private Location at(String player) {
        return server.getPlayer(player).getLocation();
    }

    /**
     * Compares against everything printed since start, not only the output of the last run.
     */
    private void said(String... lines) {
        assertLinesMatch(List.of(lines), out.toString().lines().toList());
    }

    /**
     * Reads the file afresh on each call, so it reflects what the plug-in has saved and not
     * changes it holds only in memory.
     */
    private FileConfiguration config() {
        return new FileConfiguration(new File(plugins, "FoliaPlugin/config.yml"));
    }

    @Test
    void enableWritesDefaultConfigAndDisableCancelsWaitingHome() throws Exception {
        // After stop the test still ticks the server directly, so Alice staying at AWAY shows that
        // onDisable cancelled the pending /home.
        start("join Alice", "Alice /sethome base", "tp Alice 5 5 5", "Alice /home base", "stop");
        // The 0 fallback makes a missing default config fail this check instead of passing it.
        assertEquals(2, config().getInt("home.max", 0));
        ticks(60);
        assertEquals(AWAY, at("Alice"));
    }

    @Test
    void tpaMovesRequesterAfterDelayOnce() throws Exception {
        start("join Alice", "join Bob", "tp Bob 5 5 5", "Alice /tpa Bob", "Bob /tpaccept Alice");
        ticks(59);
        assertEquals(SPAWN, at("Alice"));
        ticks(1);
        assertEquals(AWAY, at("Alice"));
        // A second accept after the move finds no request, so an accepted request is used only
        // once.
        run("Bob /tpaccept Alice");
        said(SKIP, "[Bob] No pending teleport request from Alice.");
    }

    @Test
    void tpaAcceptsOnlyTheNewestRequesterWhileOnline() throws Exception {
        // Bob's request replaces Alice's as Carol's pending one, so accepting Alice fails; Bob
        // then quits before tick 60, and the output ends with his leaving and no move.
        start("join Alice", "join Bob", "join Carol", "Alice /tpa Carol", "Bob /tpa Carol", "Carol /tpaccept Alice",
            "Carol /tpaccept Bob", "quit Bob");
        ticks(60);
        said(SKIP, "[Carol] No pending teleport request from Alice.", "[Bob] Teleporting to Carol in 3 seconds...",
            "Bob left");
    }

    @Test
    void homesAreLowercasedAndLimitedToNewNames() throws Exception {
        // Names are lowercased, so 'BASE' overwrites 'base' and is allowed at the limit of 2,
        // while the new name 'third' is refused and 'MINE' deletes 'mine'.
        start("join Alice", "Alice /sethome Base", "Alice /sethome mine", "Alice /sethome third",
            "Alice /sethome BASE", "Alice /delhome MINE", "Alice /homes");
        said(SKIP, "[Alice] Home 'base' set.", "[Alice] Home 'mine' set.",
            "[Alice] You can only have 2 homes. Use /delhome to remove one.", "[Alice] Home 'base' set.",
            "[Alice] Home 'mine' deleted.", "[Alice] Your homes: base");
    }

    @Test
    void homeMovesAfterDelayAndSecondHomeRestartsIt() throws Exception {
        // The second /home at tick 30 starts a new 60-tick wait, so nothing happens at tick 60;
        // Alice is still at AWAY after tick 89 and reaches the home at SPAWN at tick 90.
        start("join Alice", "Alice /sethome base", "tp Alice 5 5 5", "Alice /home base");
        ticks(30);
        run("Alice /home base");
        ticks(59);
        assertEquals(AWAY, at("Alice"));
        ticks(1);
        assertEquals(SPAWN, at("Alice"));
    }

    @Test
    void backReturnsToDeathSpotOnce() throws Exception {
        // kill fires the death event at 5 5 5 and then moves Alice to spawn, so one tick after
        // /back she must be at AWAY again.
        start("join Alice", "tp Alice 5 5 5", "kill Alice", "Alice /back");
        ticks(1);
        assertEquals(AWAY, at("Alice"));
        run("Alice /back");
        said(SKIP, "[Alice] now at 0.0 64.0 0.0", "[Alice] now at 5.0 5.0 5.0",
            "[Alice] Returned to your death location.", "[Alice] No death location to return to.");
    }

    @Test
    void configNeedsPermissionAndTurnsFeatureOff() throws Exception {
        // The first /config is refused because Alice is not op; after op, turning home off both
        // blocks /homes and is saved to config.yml.
        start("join Alice", "Alice /config home off", "op Alice", "Alice /config home off", "Alice /homes");
        said(SKIP, "[Alice] You don't have permission to use this command.", "Alice is op",
            "[Alice] Feature 'home' disabled.", "[Alice] Home command is disabled.");
        // The fallback is true, so only a false that was really saved passes.
        assertEquals(false, config().getBoolean("home.enabled", true));
    }

    @Test
    void creativeIsCancelledAndReportedUnlessTurnedOff() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers 204 with no body and hands
        // the request body to the test through alert.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> alert = new CompletableFuture<>();
        receiver.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            alert.complete(body);
        });
        receiver.start();
        // Written before start, so the plug-in finds this webhook address and server name when it
        // is enabled.
        new File(plugins, "FoliaPlugin").mkdirs();
        Files.writeString(plugins.toPath().resolve("FoliaPlugin/config.yml"), "discord:\n  webhook-url: http://127.0.0.1:"
            + receiver.getAddress().getPort() + "/\n  server-name: Test Realm\n");
        // The switch to adventure goes through, while the switch to creative is refused at once;
        // one tick later the player is put in survival.
        start("join Alice", "gamemode adventure Alice", "gamemode creative Alice");
        assertEquals(GameMode.ADVENTURE, server.getPlayer("Alice").getGameMode());
        ticks(1);
        assertEquals(GameMode.SURVIVAL, server.getPlayer("Alice").getGameMode());
        // The report may arrive after the tick has returned, so the test waits up to ten seconds
        // for it.
        String json = alert.get(10, TimeUnit.SECONDS);
        receiver.stop(0);
        assertTrue(json.contains("**Alice**") && json.contains("**Test Realm**"), json);

        // Once an op turns the gamemode feature off, creative is no longer refused.
        run("op Alice", "Alice /config gamemode off", "gamemode creative Alice");
        assertEquals(GameMode.CREATIVE, server.getPlayer("Alice").getGameMode());
    }

    @Test
    void consoleCannotUseCommands() throws Exception {
        // A line that starts with / is sent as the console, not as a player.
        start("/homes");
        // There is no SKIP here: the refusal must be the only line printed, so enabling the
        // plug-in prints nothing to standard output.
        said("Only players can use this command.");
    }
}
