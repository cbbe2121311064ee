// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.server.level;

import org.bukkit.craftbukkit.CraftWorld;

/** The server side of a world; the Bukkit world wraps it. */
public final class ServerLevel {
    private final CraftWorld world;

    public ServerLevel(CraftWorld world) { this.world = world; }

    public CraftWorld getWorld() { return world; }
}
