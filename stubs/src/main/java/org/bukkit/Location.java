// Stand-in for the game server's API.
package org.bukkit;

/** A point in the stand-in server's one world. */
public record Location(double x, double y, double z) {
    @Override
    public String toString() {
        // Bukkit's Location also carries a world, yaw and pitch, and prints differently.
        return x + " " + y + " " + z;
    }
}
