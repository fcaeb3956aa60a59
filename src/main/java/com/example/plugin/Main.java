/*
 * Runs a server plugin that offers teleport requests, named homes, a return-to-death-point command
 * and a runtime feature switch, and it blocks switches into Creative mode. onCommand sends each
 * player command to a handler, and two event listeners feed death locations and Creative attempts
 * into the same plugin. Each handler reads its feature's "enabled" flag from the config, which
 * /config rewrites. Requests, homes, death points and queued home teleports live in four
 * concurrent in-memory maps keyed by player UUID. Delayed teleports run on each player's own
 * scheduler, and webhook alerts run on the async scheduler.
 */
package com.example.plugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    /**
     * Each player's last death location, written by onPlayerDeath and consumed once by /back.
     */
    private final Map<UUID, Location> backLocations = new ConcurrentHashMap<>();
    /**
     * Homes per player, keyed by lower-cased name so that "Base" and "base" refer to the same
     * home.
     */
    private final Map<UUID, Map<String, Location>> playerHomes = new ConcurrentHashMap<>();
    /**
     * Maps a target's UUID to the UUID of whoever last asked to teleport to them, so each target
     * holds at most one pending request.
     */
    private final Map<UUID, UUID> pendingTpa = new ConcurrentHashMap<>();
    /**
     * Only the delayed /home teleports are tracked here, so that a new /home or plugin shutdown
     * can cancel them.
     */
    private final Map<UUID, ScheduledTask> pendingTeleports = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("FoliaPlugin enabled!");
    }

    @Override
    public void onDisable() {
        // Cancels queued home teleports so that none of their callbacks run after the plugin is
        // disabled.
        pendingTeleports.values().forEach(ScheduledTask::cancel);
        pendingTeleports.clear();
        getLogger().info("FoliaPlugin disabled!");
    }

    // =========================
    // COMMANDS
    // =========================
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every command, /config included, is refused for the console and other non-player
        // senders.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // Each handler returns true, even on bad input, after sending its own usage text; only an
        // unknown command name returns false, which lets the server print its default usage.
        return switch (command.getName().toLowerCase()) {
            case "tpa" -> handleTpa(player, args);
            case "tpaccept" -> handleTpaccept(player, args);
            case "sethome" -> handleSethome(player, args);
            case "home" -> handleHome(player, args);
            case "delhome" -> handleDelhome(player, args);
            case "homes" -> handleHomes(player);
            case "back" -> handleBack(player);
            case "config" -> handleConfig(player, args);
            default -> false;
        };
    }

    // =========================
    // TPA SYSTEM
    // =========================
    private boolean handleTpa(Player player, String[] args) {
        if (!getConfig().getBoolean("tpa.enabled", true)) {
            player.sendMessage("§cTPA command is disabled.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage: /tpa <player>");
            return true;
        }

        Player target = getServer().getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage("§cPlayer not found or not online.");
            return true;
        }

        if (target.equals(player)) {
            player.sendMessage("§cYou cannot teleport to yourself.");
            return true;
        }

        // A newer request to the same target replaces the older one, because put overwrites the
        // single value stored under the target's UUID.
        pendingTpa.put(target.getUniqueId(), player.getUniqueId());
        player.sendMessage("§aTeleport request sent to §e" + target.getName() + "§a.");
        target.sendMessage("§e" + player.getName() + " §awants to teleport to you. Use §e/tpaccept " + player.getName() + " §ato accept.");
        return true;
    }

    private boolean handleTpaccept(Player player, String[] args) {
        if (!getConfig().getBoolean("tpa.enabled", true)) {
            player.sendMessage("§cTPA command is disabled.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage: /tpaccept <player>");
            return true;
        }

        Player requester = getServer().getPlayer(args[0]);
        if (requester == null || !requester.isOnline()) {
            player.sendMessage("§cPlayer not found or not online.");
            return true;
        }

        UUID requesterId = requester.getUniqueId();
        // A request is accepted only if it is still stored under this player and came from the
        // named requester; a request from someone else is left in place.
        if (!pendingTpa.containsKey(player.getUniqueId()) || !pendingTpa.get(player.getUniqueId()).equals(requesterId)) {
            player.sendMessage("§cNo pending teleport request from §e" + requester.getName() + "§c.");
            return true;
        }

        // The request is removed before the delay, so a second /tpaccept during the countdown
        // finds nothing to accept.
        pendingTpa.remove(player.getUniqueId());
        int delay = getConfig().getInt("tpa.delay", 3);

        requester.sendMessage("§aTeleporting to §e" + player.getName() + " §ain §e" + delay + " §aseconds...");

        // The task runs on the requester's scheduler and reads the accepter's location only when
        // it fires, so the requester lands where the accepter stands then. With a delay of 3, that
        // is 3 * 20 = 60 ticks. This task is not stored in pendingTeleports, so /home and
        // onDisable do not cancel it.
        requester.getScheduler().runDelayed(this, task -> {
            // If either player has logged off by the time the task fires, it stops with no
            // message.
            if (!requester.isOnline() || !player.isOnline()) return;

            requester.teleportAsync(player.getLocation());
            requester.sendMessage("§aTeleported to §e" + player.getName() + "§a.");
            player.sendMessage("§e" + requester.getName() + " §ahas been teleported to you.");
        }, null, delay * 20L);

        return true;
    }

    // =========================
    // HOME SYSTEM
    // =========================
    private boolean handleSethome(Player player, String[] args) {
        if (!getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cHome command is disabled.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage: /sethome <name>");
            return true;
        }

        String name = args[0].toLowerCase();
        UUID uuid = player.getUniqueId();
        // Creates the player's home map on first use; get then returns that same map, so later
        // puts change the stored homes.
        playerHomes.putIfAbsent(uuid, new HashMap<>());
        Map<String, Location> homes = playerHomes.get(uuid);

        int maxHomes = getConfig().getInt("home.max", 2);
        // Overwriting an existing name is allowed even at the limit. With max 2 and homes {a, b},
        // "/sethome a" moves home a, while "/sethome c" is refused.
        if (homes.size() >= maxHomes && !homes.containsKey(name)) {
            player.sendMessage("§cYou can only have §e" + maxHomes + " §chomes. Use /delhome to remove one.");
            return true;
        }

        // Stores the player's location at the moment of the command.
        homes.put(name, player.getLocation());
        player.sendMessage("§aHome '§e" + name + "§a' set.");
        return true;
    }

    private boolean handleHome(Player player, String[] args) {
        if (!getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cHome command is disabled.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage: /home <name>");
            return true;
        }

        String name = args[0].toLowerCase();
        UUID uuid = player.getUniqueId();

        if (!playerHomes.containsKey(uuid) || !playerHomes.get(uuid).containsKey(name)) {
            player.sendMessage("§cHome '§e" + name + "§c' not found.");
            return true;
        }

        Location loc = playerHomes.get(uuid).get(name);
        int delay = getConfig().getInt("home.delay", 3);

        // A second /home during a countdown cancels the first, so only the latest destination is
        // used.
        if (pendingTeleports.containsKey(uuid)) {
            pendingTeleports.get(uuid).cancel();
        }

        player.sendMessage("§aTeleporting to home '§e" + name + "§a' in §e" + delay + " §asecond(s)... Don't move!");

        // The success callback and the retired callback both remove the entry, so it is cleared
        // whether the task runs or the player leaves first. The delay is in seconds and becomes
        // ticks at 20 per second.
        ScheduledTask task = player.getScheduler().runDelayed(this, t -> {
            // Removed here, or by the retired callback below when the player has logged out.
            pendingTeleports.remove(uuid);
            if (!player.isOnline()) return;
            player.teleportAsync(loc);
            player.sendMessage("§aTeleported to home '§e" + name + "§a'.");
        }, () -> pendingTeleports.remove(uuid), delay * 20L);

        // The task is stored only after runDelayed returns; with any delay above zero, the
        // callback cannot have run yet.
        pendingTeleports.put(uuid, task);
        return true;
    }

    private boolean handleHomes(Player player) {
        if (!getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cHome command is disabled.");
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (!playerHomes.containsKey(uuid) || playerHomes.get(uuid).isEmpty()) {
            player.sendMessage("§cYou have no homes set.");
            return true;
        }

        // The names are listed in the HashMap's iteration order, not in the order they were
        // created.
        player.sendMessage("§6Your homes: §e" + String.join("§6, §e", playerHomes.get(uuid).keySet()));
        return true;
    }

    private boolean handleDelhome(Player player, String[] args) {
        if (!getConfig().getBoolean("home.enabled", true)) {
            player.sendMessage("§cHome command is disabled.");
            return true;
        }

        if (args.length != 1) {
            player.sendMessage("§eUsage: /delhome <name>");
            return true;
        }

        String name = args[0].toLowerCase();
        UUID uuid = player.getUniqueId();

        if (!playerHomes.containsKey(uuid) || !playerHomes.get(uuid).containsKey(name)) {
            player.sendMessage("§cHome '§e" + name + "§c' not found.");
            return true;
        }

        playerHomes.get(uuid).remove(name);
        player.sendMessage("§aHome '§e" + name + "§a' deleted.");
        return true;
    }

    // =========================
    // BACK SYSTEM
    // =========================
    private boolean handleBack(Player player) {
        if (!getConfig().getBoolean("back.enabled", true)) {
            player.sendMessage("§cBack command is disabled.");
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (!backLocations.containsKey(uuid)) {
            player.sendMessage("§cNo death location to return to.");
            return true;
        }

        // Removing the entry means each death location can be used only once; a later death
        // replaces it.
        Location loc = backLocations.remove(uuid);
        // Runs on the player's own region, which may not own the death location.
        player.getScheduler().run(this, task -> {
            if (!player.isOnline()) return;
            player.teleportAsync(loc);
            player.sendMessage("§aReturned to your death location.");
        }, null);
        return true;
    }

    // =========================
    // CONFIG
    // =========================
    private boolean handleConfig(Player player, String[] args) {
        if (!player.hasPermission("foliaplugin.config")) {
            player.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length != 2) {
            player.sendMessage("§eUsage: /config <feature> <on|off>");
            return true;
        }

        String feature = args[0].toLowerCase();
        // Only "on" or "enable" turns a feature on; any other word, "yes" included, turns it off.
        // The key is built from the user's text, so "/config home off" writes home.enabled =
        // false, and saveConfig writes the change to disk at once.
        boolean enabled = args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("enable");

        getConfig().set(feature + ".enabled", enabled);
        saveConfig();
        player.sendMessage("§aFeature '§e" + feature + "§a' " + (enabled ? "§2enabled" : "§4disabled") + "§a.");
        return true;
    }

    // =========================
    // DEATH BACK
    // =========================
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // When /back is off, deaths are not recorded, so turning it back on later does not reveal
        // locations from that time.
        if (!getConfig().getBoolean("back.enabled", true)) return;

        Player player = event.getEntity();
        // getLocation is read at death time, so the stored point is where the player died.
        backLocations.put(player.getUniqueId(), player.getLocation());
        player.sendMessage("§eUse /back to return to this location.");
    }

    // =========================
    // CREATIVE PROTECTION
    // =========================
    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        if (!getConfig().getBoolean("gamemode.enabled", true)) return;

        if (event.getNewGameMode() == GameMode.CREATIVE) {
            // Cancelling stops the switch itself. The scheduled setGameMode then puts the player
            // in Survival, even if they were in Adventure or Spectator before.
            event.setCancelled(true);

            Player player = event.getPlayer();

            // Runs on the player's own scheduler so that the mode change happens on the thread
            // that owns the player.
            player.getScheduler().run(this, task -> {
                player.setGameMode(GameMode.SURVIVAL);
            }, null);

            player.sendMessage("§cCreative mode is not allowed on this server.");

            String webhookUrl = getConfig().getString("discord.webhook-url", "");
            // An empty or missing webhook URL turns the alert off. The HTTP call runs on the async
            // scheduler so that its network wait, up to 5 seconds each for connect and read, does
            // not hold up the game thread.
            if (!webhookUrl.isEmpty()) {
                getServer().getAsyncScheduler().runNow(this, task -> {
                    sendDiscordWebhook(webhookUrl, player.getName());
                });
            }
        }
    }

    // =========================
    // DISCORD WEBHOOK
    // =========================
    private void sendDiscordWebhook(String webhookUrl, String playerName) {
        try {
            URL url = new URL(webhookUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            String serverName = getConfig().getString("discord.server-name", "Minecraft Server");
            // The player and server names are escaped before they are placed inside JSON string
            // values, so a quote in a name cannot end the string early.
            String payload = String.format(
                "{\"embeds\":[{\"title\":\"⚠️ Creative Mode Alert\",\"description\":\"Player **%s** attempted to switch to Creative mode on **%s**.\",\"color\":16711680,\"footer\":{\"text\":\"FoliaPlugin Alert\"}}]}",
                escapeJson(playerName),
                escapeJson(serverName)
            );

            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.getBytes(StandardCharsets.UTF_8));
            }

            // getResponseCode waits for the reply. Any code outside 200 to 299 is logged as a
            // warning, and nothing is retried.
            int responseCode = conn.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                getLogger().warning("Discord webhook returned code: " + responseCode);
            }

            conn.disconnect();
        } catch (Exception e) {
            getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
        }
    }

    private String escapeJson(String text) {
        // Backslashes are escaped before quotes; otherwise the backslash added for a quote would
        // be doubled, turning a"b into a\\"b instead of a\"b. Control characters are not escaped.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
