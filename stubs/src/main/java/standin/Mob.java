// Stand-in Paper server (not served here): the host's own running part.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;

/** A hostile mob standing where it was put. */
public final class Mob implements Monster {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final Location location;
    private volatile boolean dead;

    public Mob(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public void kill() { dead = true; }
    @Override public UUID getUniqueId() { return id; }
    /**
     * Fixed here, unlike a Bukkit entity, whose location follows where it moves.
     */
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public EntityType getType() { return type; }
    @Override public boolean isDead() { return dead; }
}
