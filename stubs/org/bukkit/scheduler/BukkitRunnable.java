// Stand-in for Bukkit's BukkitRunnable: a task on the server's tick clock.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** The tick it runs on next, and the ticks between runs (0 runs once); read by the server. */
    public long due, period;
    public boolean cancelled;

    public void runTaskLater(JavaPlugin plugin, long delay) {
        runTaskTimer(plugin, delay, 0);
    }

    /** A delay of 0 means the next tick, as in Bukkit. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        due = plugin.getServer().tick + Math.max(delay, 1);
        this.period = period;
        plugin.getServer().tasks.add(this);
    }

    public void cancel() {
        cancelled = true;
    }
}
