// Stand-in for Bukkit's World: two worlds are equal when their names are.
package org.bukkit;

public record World(String name) {
}
