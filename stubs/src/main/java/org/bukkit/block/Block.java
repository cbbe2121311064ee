// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block of a world as it stood when it was looked up. */
public final class Block {
    private final World world;
    private final int x, y, z;
    /**
     * Fixed at construction; a real Block reads the world's current type on each call.
     */
    private final Material type;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x; this.y = y; this.z = z;
        this.type = type;
    }

    public Material getType() { return type; }
    public boolean isSolid() { return type.isSolid(); }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }
}
