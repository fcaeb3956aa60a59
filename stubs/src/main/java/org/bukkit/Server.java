// Stand-in for the game server: see README.md. It runs one plug-in by console lines.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final Location spawn = new Location(0, 64, 0);
    private final Map<String, Player> players = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final CommandSender console = message -> System.out.println(message.replaceAll("§.", ""));
    private JavaPlugin plugin;
    private Map<String, Map<String, Object>> commands;
    private Map<String, Map<String, Object>> permissions;
    private boolean running = true;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Runs the plug-in jar named first, one server thread ticking 20 times a second, until stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("plugins"));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) lines.add(in.nextLine());
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            Thread.sleep(50);
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.line(line);
                } catch (RuntimeException e) {
                    System.out.println("Error in '" + line + "': " + e.getMessage());
                }
            }
            server.tick();
        }
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), name);
        // onEnable follows creation directly; Bukkit calls onLoad first, which this stub does not
        // have.
        plugin.onEnable();
    }

    /** Runs one console line; README.md lists the words. */
    public void line(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                running = false;
                plugin.onDisable();
            }
            case "join" -> {
                players.put(words[1].toLowerCase(), new Player(this, words[1], spawn));
                System.out.println(words[1] + " joined at " + spawn);
            }
            case "quit" -> {
                players.remove(online(words[1]).getName().toLowerCase()).getScheduler().retire();
                System.out.println(words[1] + " left");
            }
            case "op" -> {
                online(words[1]).setOp(true);
                System.out.println(words[1] + " is op");
            }
            case "tp" -> online(words[1]).teleportAsync(new Location(
                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "kill" -> {
                Player player = online(words[1]);
                pluginManager.callEvent(new PlayerDeathEvent(player));
                player.teleportAsync(spawn);
            }
            case "gamemode" -> online(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase()));
            default -> {
                if (words[0].startsWith("/")) {
                    command(console, words, 0);
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    command(online(words[0]), words, 1);
                } else {
                    System.out.println("Unknown console word: " + words[0]);
                }
            }
        }
    }

    /** Hands a command that plugin.yml declares to the plug-in, and shows its usage on false. */
    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1).toLowerCase();
        if (!commands.containsKey(label)) {
            sender.sendMessage("Unknown command.");
        } else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, at + 1, words.length))) {
            // The usage text is sent as written; Bukkit replaces <command> in it with the label
            // used.
            sender.sendMessage((String) commands.get(label).get("usage"));
        }
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    public void tick() {
        players.values().forEach(player -> player.getScheduler().tick());
    }

    /** Follows the permission's default in plugin.yml; an undeclared one is for ops. */
    public boolean permits(Player player, String permission) {
        Map<String, Object> declared = permissions.getOrDefault(permission, Map.of());
        // Only true, false, 'not op' and '!op' are told apart here; Bukkit also reads aliases such
        // as notop, yes and no.
        return switch (String.valueOf(declared.getOrDefault("default", "op"))) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    public Player getPlayer(String name) {
        // Only an exact name, in any case, is found; Bukkit's getPlayer also falls back to a
        // player whose name starts with the given text.
        return players.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }
}
