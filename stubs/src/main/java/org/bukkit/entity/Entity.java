// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    EntityType getType();
    boolean isDead();
}
