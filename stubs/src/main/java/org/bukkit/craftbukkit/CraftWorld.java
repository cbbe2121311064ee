// Stand-in for CraftBukkit (not served here): only what LCodePhantom calls.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * A flat world: bedrock at the bottom, stone, three dirt, grass at y=63, air above. Blocks set later
 * are kept; chunks within 16 of spawn are loaded; time goes on one a tick.
 */
public final class CraftWorld implements World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    private final String name;
    private final ServerLevel handle = new ServerLevel(this);
    private final Map<Long, Material> placed = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final AtomicLong time = new AtomicLong();

    public CraftWorld(String name) { this.name = name; }

    public ServerLevel getHandle() { return handle; }
    @Override public String getName() { return name; }
    @Override public int getMinHeight() { return MIN_HEIGHT; }
    @Override public int getMaxHeight() { return MAX_HEIGHT; }
    @Override public long getTime() { return time.get() % 24000; }
    public void tickTime() { time.incrementAndGet(); }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    @Override
    public boolean isChunkLoaded(int cx, int cz) { return Math.abs(cx) <= 16 && Math.abs(cz) <= 16; }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material getType(int x, int y, int z) {
        Material m = placed.get(key(x, y, z));
        if (m != null) return m;
        if (y < MIN_HEIGHT || y > 63) return Material.AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y < 60) return Material.STONE;
        return y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    public void setType(int x, int y, int z, Material type) { placed.put(key(x, y, z), type); }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z, getType(x, y, z)); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            if (getType(x, y, z) != Material.AIR) return y;
        }
        return MIN_HEIGHT;
    }

    public void addEntity(Entity e) { entities.add(e); }
    /**
     * The live backing list is returned, where CraftBukkit builds a new list on each call.
     */
    public List<Entity> getEntities() { return entities; }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        List<Entity> out = new ArrayList<>();
        // Only each entity's location is tested against the box, where Bukkit tests whether the
        // entity's bounding box overlaps it.
        for (Entity e : all) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getY() - c.getY()) <= dy
                    && Math.abs(l.getZ() - c.getZ()) <= dz) out.add(e);
        }
        return out;
    }
}
