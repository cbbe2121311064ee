// Stand-in for WorldEdit (not served here): only what LCodePhantom calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

/** Converts Bukkit types to WorldEdit's. */
public final class BukkitAdapter {
    private BukkitAdapter() { }

    public static Location adapt(org.bukkit.Location loc) {
        // Drops yaw and pitch, which WorldEdit's Location keeps.
        return new Location(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }
}
