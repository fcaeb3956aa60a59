// Stand-in for the game server's API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

/** A player of the console server; what happens to them is printed behind their name. */
public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final EntityScheduler scheduler = new EntityScheduler();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    /** The same name gives the same id, so a player who joins again is known again. */
    public UUID getUniqueId() {
        // The id is derived from the lowercased name alone; Bukkit's offline-mode ids hash
        // "OfflinePlayer:" plus the exact name, and online-mode ids come from the account.
        return UUID.nameUUIDFromBytes(name.toLowerCase().getBytes());
    }

    public String getName() {
        return name;
    }

    /** False once the player quits, even if they join again: that is a new Player. */
    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return server.permits(this, permission);
    }

    public Location getLocation() {
        return location;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public CompletableFuture<Boolean> teleportAsync(Location location) {
        // The move is immediate and fires no event; Paper's teleportAsync may complete later and
        // fires a teleport event first.
        this.location = location;
        System.out.println("[" + name + "] now at " + location);
        return CompletableFuture.completedFuture(true);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** The mode changes only when no listener cancels the change. */
    public void setGameMode(GameMode mode) {
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            gameMode = mode;
            System.out.println("[" + name + "] game mode " + mode);
        }
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message.replaceAll("§.", ""));
    }
}
