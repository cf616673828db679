// Stand-in for Bukkit's Location; the components are named as Bukkit's getters.
package org.bukkit;

public record Location(World getWorld, double getX, double getY, double getZ) {
    @Override
    public String toString() {
        return getWorld.name() + " " + getX + " " + getY + " " + getZ;
    }
}
