// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;

/** A player-shaped entity with a skin. */
public abstract class Avatar extends Entity {
    /** Which skin layers show (hat, jacket, sleeves, trousers). */
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(16);

    protected Avatar(EntityType<?> type, ServerLevel level) {
        super(type, level);
        entityData.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }
}
