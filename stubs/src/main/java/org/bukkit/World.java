// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    long getTime();
    boolean isChunkLoaded(int cx, int cz);
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz);
    Location getSpawnLocation();
}
