// Stand-in for the game server's API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** What a plug-in's main class extends; the server calls init before onEnable. */
public abstract class JavaPlugin {
    private Server server;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, File dataFolder, String name) {
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Copies the jar's config.yml into the data folder unless one is there; fails without it. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml is not in the plug-in jar");
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Only the data folder's file is read; Bukkit's getConfig also takes the jar's config.yml
        // as defaults for missing keys.
        if (config == null) config = new FileConfiguration(configFile);
        return config;
    }

    public void saveConfig() {
        getConfig().save(configFile);
    }
}
