/*
 * A Bukkit plugin that lets a player ask to travel to another player (/tpa) or to bring another
 * player to them (/tpahere), and lets the target accept or deny. Each target has at most one
 * pending request, kept in a map. A delayed task drops that request after the configured timeout
 * unless a newer one has replaced it. Accepting starts a once-per-second countdown for whichever
 * player will move, and adds that player's UUID to the teleporting set. The move and damage
 * listeners cancel by removing the UUID, which the countdown notices on its next run.
 */
package tpa.mamtak.tpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class Tpa extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Filled by loadConfig. timeout is in seconds and is turned into ticks at 20 per second. delay
     * is the number of one-second countdown steps.
     */
    private int cooldown, timeout, delay;
    /**
     * When false, the matching event handler returns at once, so a countdown can't be interrupted
     * that way.
     */
    private boolean cancelOnMove, cancelOnDamage;

    /**
     * Keyed by the target's UUID, so a new request to the same target replaces the earlier one,
     * whoever sent it.
     */
    private final Map<UUID, TpaRequest> requests = new HashMap<>();
    /**
     * Players who have switched off incoming requests. It lives only in memory, and onDisable
     * empties it.
     */
    private final Set<UUID> tpaToggled = new HashSet<>();
    /**
     * Membership means a countdown is running. Removal by a listener is the only signal the
     * countdown task checks to abort.
     */
    private final Set<UUID> teleporting = new HashSet<>();

    /* --------------------------------------------------------- LIFECYCLE */

    @Override
    public void onEnable() {
        // Writes the bundled config only if no file exists yet, so loadConfig reads either the
        // user's values or the shipped ones.
        saveDefaultConfig();
        loadConfig();
        // Without this registration the move and damage handlers below would never be called.
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        for (String cmd : List.of("tpa", "tpahere", "tpaccept", "tpdeny", "tptoggle")) {
            // getCommand returns null for a command missing from plugin.yml. requireNonNull makes
            // enabling fail at once instead of later.
            Objects.requireNonNull(getCommand(cmd)).setExecutor(this);
            Objects.requireNonNull(getCommand(cmd)).setTabCompleter(this);
        }
    }

    /**
     * The second argument is the fallback for an absent key, e.g. a config without "delay" gives a
     * 5-second countdown.
     */
    private void loadConfig() {
        FileConfiguration cfg = getConfig();
        cooldown = cfg.getInt("cooldown", 10);
        timeout = cfg.getInt("timeout", 60);
        delay = cfg.getInt("delay", 5);
        cancelOnMove = cfg.getBoolean("cancel-on-move", true);
        cancelOnDamage = cfg.getBoolean("cancel-on-damage", true);
    }

    @Override
    public void onDisable() {
        requests.clear();
        tpaToggled.clear();
        teleporting.clear();
    }

    /* ----------------------------------------------------- COMMAND LOGIC */

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String alias, String[] args) {
        // Every branch needs a Player to teleport and a UUID to key state by, so other senders
        // only get an error.
        if (!(s instanceof Player player)) {
            s.sendMessage(Component.text("Only players can use this.").color(NamedTextColor.RED));
            return true;
        }
        switch (cmd.getName().toLowerCase()) {
            case "tpa" -> {
                // Only exactly "/tpa reload" reaches this. reloadConfig rereads the file, and
                // loadConfig must follow or the cached fields keep their old values.
                if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                    if (!player.isOp()) {
                        player.sendMessage(Component.text("No permission.").color(NamedTextColor.RED));
                        // Leaves the switch, and onCommand still returns true, so Bukkit prints no
                        // usage text.
                        break;
                    }
                    reloadConfig();
                    loadConfig();
                    player.sendMessage(Component.text("TPA config reloaded.").color(NamedTextColor.GREEN));
                    break;
                }
                handleRequest(player, args, false);      // /tpa <player>          → you TP to them
            }
            case "tpahere"   -> handleRequest(player, args, true);   // /tpahere <player>      → they TP to you
            case "tpaccept"  -> handleAccept(player);
            case "tpdeny"    -> handleDeny(player);
            case "tptoggle"  -> toggleRequests(player);
            default          -> player.sendMessage(Component.text("Unknown command.").color(NamedTextColor.RED));
        }
        return true;
    }

    /**
     * With here false the sender goes to the target; with here true the target comes to the
     * sender. The checks run in order (argument count, online target, not self, not toggled off),
     * and the request is stored only after all pass.
     */
    private void handleRequest(Player sender, String[] args, boolean here) {
        if (args.length != 1) {
            sender.sendMessage(Component.text("Usage: /" + (here ? "tpahere" : "tpa") + " <player>")
                    .color(NamedTextColor.RED));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            sender.sendMessage(Component.text("Player not found.").color(NamedTextColor.RED));
            return;
        }
        if (target.equals(sender)) {
            sender.sendMessage(Component.text("You can’t teleport to yourself.").color(NamedTextColor.RED));
            return;
        }
        if (tpaToggled.contains(target.getUniqueId())) {
            sender.sendMessage(Component.text(target.getName(), NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD)
                    .append(Component.text(" has disabled TPA.", NamedTextColor.LIGHT_PURPLE)));
            return;
        }

        // Register request
        TpaRequest request = new TpaRequest(sender.getUniqueId(), here);
        // Overwrites any pending request for this target, so only the newest one can be accepted
        // or denied.
        requests.put(target.getUniqueId(), request);

        // Feedback to sender
        sender.sendMessage(
                Component.text("You", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD)
                        .append(Component.text(" sent a TPA request to ", NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text(target.getName(), NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD))
        );

        // Build message we send to target
        Component prompt = Component.text()
                .append(Component.text(sender.getName(), NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD))
                .append(Component.text(" wants to teleport ", NamedTextColor.LIGHT_PURPLE))
                .append(here ? Component.text("you", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD) : Component.text("to ", NamedTextColor.LIGHT_PURPLE))
                .append(here ? Component.text(" to ", NamedTextColor.LIGHT_PURPLE) : Component.text("you", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD))
                .append(here ? Component.text("them", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD) : Component.empty())
                .append(Component.text(".\n", NamedTextColor.LIGHT_PURPLE))
                // ACCEPT
                .append(Component.text("[Accept]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/tpaccept"))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to accept").color(NamedTextColor.GRAY))))
                .append(Component.space())
                // DENY
                .append(Component.text("[Deny]", NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand("/tpdeny"))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to deny").color(NamedTextColor.GRAY))))
                .build();

        target.sendMessage(prompt);

        // Auto-expire request (only if it is still this one)
        new BukkitRunnable() {
            // The two-argument remove deletes only if this exact request is still stored, so a
            // newer request is left alone. With timeout 60 this runs after 1200 ticks.
            @Override public void run() { requests.remove(target.getUniqueId(), request); }
        }.runTaskLater(this, timeout * 20L);
    }

    private void handleAccept(Player t) {
        // Removing first means a second /tpaccept finds nothing. A request whose requester has
        // left is dropped, not kept.
        TpaRequest req = requests.remove(t.getUniqueId());
        if (req == null) {
            t.sendMessage(Component.text("No pending TPA.").color(NamedTextColor.RED));
            return;
        }
        Player s = Bukkit.getPlayer(req.sender);
        if (s == null || !s.isOnline()) {
            t.sendMessage(Component.text("Requester offline.").color(NamedTextColor.RED));
            return;
        }

        // ---------- FEEDBACK ----------
        t.sendMessage(Component.text("You", NamedTextColor.GREEN, TextDecoration.BOLD)
                .append(Component.text(" accepted ", NamedTextColor.GREEN))
                .append(Component.text(s.getName(), NamedTextColor.GREEN, TextDecoration.BOLD))
                .append(Component.text("'s request.", NamedTextColor.GREEN)));
        s.sendMessage(
                Component.text(t.getName(), NamedTextColor.GREEN, TextDecoration.BOLD)
                        .append(Component.text(" accepted your request.", NamedTextColor.GREEN))
        );

        /*
         * Decide who teleports where.
         * /tpahere  -> target  teleports to sender
         * /tpa      -> sender teleports to target
         */
        Player tel  = req.here ? t : s;
        // tel is the player who moves and dst the one they move to. For /tpahere that is target to
        // sender; for /tpa it is sender to target.
        Player dst  = req.here ? s : t;

        // Mark as teleporting
        teleporting.add(tel.getUniqueId());

        new BukkitRunnable() {
            // With delay 5 the bar shows 5, 4, 3, 2, 1 on runs at ticks 0 to 80, and the sixth run
            // at tick 100 teleports. A delay of 0 or less teleports on the first run.
            int secondsLeft = delay;

            @Override public void run() {
                // Abort if move/damage cancelled them
                if (!teleporting.contains(tel.getUniqueId())) {
                    // Reached when a listener removed the player. The task stops itself so it no
                    // longer runs every second.
                    tel.sendActionBar(Component.text("Teleport canceled").color(NamedTextColor.RED));
                    cancel();
                    return;
                }
                if (secondsLeft > 0) {
                    tel.sendActionBar(Component.text("Teleporting in " + secondsLeft + "...")
                            .color(NamedTextColor.LIGHT_PURPLE));
                    secondsLeft--;
                } else {
                    // ----- TELEPORT NOW -----
                    teleporting.remove(tel.getUniqueId());
                    // Uses dst's location at this moment, not where they stood when the request
                    // was accepted.
                    tel.teleport(dst);
                    tel.sendActionBar(Component.text("Teleported to ", NamedTextColor.GREEN)
                            .append(Component.text(dst.getName(), NamedTextColor.GREEN, TextDecoration.BOLD)));
                    cancel();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    private void handleDeny(Player t) {
        // Like handleAccept, it consumes the request. The requester is told only if still online,
        // while the target is always told.
        TpaRequest req = requests.remove(t.getUniqueId());
        if (req == null) {
            t.sendMessage(Component.text("No pending TPA.").color(NamedTextColor.RED));
            return;
        }
        Player s = Bukkit.getPlayer(req.sender);
        if (s != null && s.isOnline()) {
            s.sendMessage(
                    Component.text(t.getName(), NamedTextColor.RED, TextDecoration.BOLD)
                            .append(Component.text(" denied your request.", NamedTextColor.RED))
            );
        }
        t.sendMessage(Component.text("TPA request denied.").color(NamedTextColor.RED));
    }

    private void toggleRequests(Player p) {
        // Set.remove reports whether the UUID was present, so one call both tests the state and
        // turns requests back on.
        if (tpaToggled.remove(p.getUniqueId())) {
            p.sendMessage(Component.text("Incoming TPA enabled.").color(NamedTextColor.GREEN));
        } else {
            tpaToggled.add(p.getUniqueId());
            p.sendMessage(Component.text("Incoming TPA disabled.").color(NamedTextColor.RED));
        }
    }

    /* ----------------------------------------------------- EVENT HOOKS */

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (!cancelOnMove) return;
        if (!teleporting.contains(e.getPlayer().getUniqueId())) return;

        // A null destination can't be measured, so the event is ignored.
        if (e.getTo() == null) return;
        double dx = e.getFrom().getX() - e.getTo().getX();
        double dy = e.getFrom().getY() - e.getTo().getY();
        double dz = e.getFrom().getZ() - e.getTo().getZ();

        // 0.0025 is a squared distance, i.e. 0.05 blocks. Turning the head alone gives 0 and never
        // cancels, while stepping 0.1 blocks on X gives 0.01 and does. A change of world always
        // cancels.
        if (!Objects.equals(e.getFrom().getWorld(), e.getTo().getWorld()) ||
                (dx*dx + dy*dy + dz*dz) >= 0.0025) {
            // remove is true only for the first qualifying event, so the message appears once
            // despite many move events.
            if (teleporting.remove(e.getPlayer().getUniqueId())) {
                e.getPlayer().sendActionBar(Component.text("Teleport canceled - moved position!")
                        .color(NamedTextColor.RED));
            }
        }
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent e) {
        if (!cancelOnDamage) return;
        // Damage events fire for every entity. Non-players are ignored, and any damage to a
        // counting-down player cancels it.
        if (!(e.getEntity() instanceof Player p)) return;
        if (teleporting.remove(p.getUniqueId())) {
            p.sendActionBar(Component.text("Teleport canceled – damaged!").color(NamedTextColor.RED));
        }
    }

    /* --------------------------------------------------------- TAB HELP */

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        String name = cmd.getName().toLowerCase();
        // Suggestions are offered only while typing the single argument of /tpa or /tpahere.
        if (!(name.equals("tpa") || name.equals("tpahere")) || args.length != 1) {
            return Collections.emptyList();          // no autocompletion needed
        }

        List<String> out = new ArrayList<>();
        // Both sides are lowercased for a case-insensitive prefix match, e.g. "st" matches
        // "Steve". An empty argument matches every name.
        String lower = args[0].toLowerCase();

        // ── 1. “reload” subcommand for /tpa for Ops only ────────────────────────────
        if (name.equals("tpa") && sender instanceof Player p && p.isOp()) {
            // Shown only to operators, matching the isOp check in onCommand.
            if ("reload".startsWith(lower)) out.add("reload");
        }
        // ── 2. Online players ─────────────────────────────────────────
        for (Player p : Bukkit.getOnlinePlayers()) {
            String nm = p.getName();
            if (!nm.toLowerCase().startsWith(lower)) continue;
            out.add(nm);
        }

        return out;
    }

    /**
     * A pending request's sender and direction. The target is not stored because it is the map
     * key.
     */
    private static class TpaRequest {
        final UUID sender;
        final boolean here;
        /**
         * Creation time in epoch milliseconds.
         */
        final long timestamp;
        TpaRequest(UUID s, boolean h) { sender = s; here = h; timestamp = System.currentTimeMillis(); }
    }
}
