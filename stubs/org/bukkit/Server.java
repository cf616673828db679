// Stand-in for the Paper server: loads the plugin from plugin.yml, keeps the players and the tick
// clock, and reads a console from standard input.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Online players by lower-case name, in the order they joined. */
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public long tick;
    public final JavaPlugin plugin;
    private final PluginManager pluginManager = new PluginManager();
    private final PrintStream out;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    /** Loads the plugin that plugin.yml names, with its data folder under root, and enables it. */
    @SuppressWarnings("unchecked")
    public Server(File root, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.server = this;
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        for (String name : ((Map<String, Object>) yml.get("commands")).keySet()) {
            commands.put(name, new PluginCommand(name));
        }
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = this;
        plugin.dataFolder = new File(root, "plugins/" + yml.get("name"));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Runs one console line; a line it cannot read is reported and skipped. */
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> {
                    // The id an offline-mode server derives from the name.
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8));
                    Location spawn = new Location(new World("world"), 0, 64, 0);
                    // Unlike a real server, joining fires no PlayerJoinEvent to the plugin's
                    // listeners.
                    players.put(w[1].toLowerCase(), new Player(w[1], id, w.length > 2 && w[2].equals("op"), spawn, out));
                }
                case "quit" -> {
                    // Quitting fires no PlayerQuitEvent either, unlike Paper; the player is only
                    // marked offline and dropped from the list.
                    player(w[1]).online = false;
                    players.remove(w[1].toLowerCase());
                }
                case "tab" -> {
                    PluginCommand c = command(w[2]);
                    String[] args = w.length > 3 ? Arrays.copyOfRange(w, 3, w.length) : new String[] {""};
                    // Bukkit offers online player names when a completer returns null; here the
                    // result is joined as it is.
                    List<String> offered = c.completer.onTabComplete(player(w[1]), c, w[2].substring(1), args);
                    out.println("[" + w[1] + " tab] " + String.join(" ", offered));
                }
                case "move" -> {
                    Player p = player(w[1]);
                    World world = w.length > 5 ? new World(w[5]) : p.location.getWorld();
                    Location to = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    pluginManager.callEvent(new PlayerMoveEvent(p, p.location, to));
                    p.location = to;
                }
                case "damage" -> pluginManager.callEvent(new EntityDamageEvent(player(w[1])));
                case "wait" -> {
                    for (int i = Integer.parseInt(w[1]) * 20; i > 0; i--) runTick();
                }
                default -> {
                    CommandSender sender = w[0].equals("console") ? console : player(w[0]);
                    PluginCommand c = command(w[1]);
                    // Unlike Bukkit, a false result from onCommand prints no usage text, and
                    // permissions from plugin.yml are not checked.
                    c.executor.onCommand(sender, c, w[1].substring(1), Arrays.copyOfRange(w, 2, w.length));
                }
            }
        } catch (Exception e) {
            out.println("Cannot run '" + line + "': " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    private Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private PluginCommand command(String typed) {
        PluginCommand c = typed.startsWith("/") ? commands.get(typed.substring(1).toLowerCase()) : null;
        if (c == null) throw new IllegalArgumentException("unknown command " + typed);
        return c;
    }

    /** Advances the clock one tick and runs the tasks due on it. */
    private void runTick() {
        tick++;
        for (BukkitRunnable t : List.copyOf(tasks)) {
            if (t.cancelled || t.due != tick) continue;
            t.run();
            t.due += t.period;
            t.cancelled |= t.period == 0;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Server server = new Server(new File("."), System.out);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) server.line(in.nextLine());
        server.plugin.onDisable();
    }
}
