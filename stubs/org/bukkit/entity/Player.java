// Stand-in for Bukkit's Player: shows what it is sent as plain text on the server's output.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, Entity {
    private final String name;
    private final UUID id;
    private final boolean op;
    private final PrintStream out;
    /** Set by the server as the player moves and leaves. */
    public Location location;
    public boolean online = true;

    public Player(String name, UUID id, boolean op, Location location, PrintStream out) {
        this.name = name;
        this.id = id;
        this.op = op;
        this.location = location;
        this.out = out;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isOp() {
        return op;
    }

    /**
     * Bukkit's teleport returns a boolean; this one returns nothing, always succeeds and prints
     * the move.
     */
    public void teleport(Player to) {
        location = to.location;
        out.println(name + " teleported to " + location);
    }

    @Override
    public void sendMessage(Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        out.println("[" + name + " bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
