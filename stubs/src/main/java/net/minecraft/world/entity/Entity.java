// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Flag bits: 0x02 crouching, 0x08 sprinting. */
    public static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0);
    public static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(6);

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    protected UUID uuid;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private ServerLevel level;
    private volatile double x, y, z;
    private volatile float yRot, xRot, yHeadRot;
    private volatile boolean onGround;

    protected Entity(EntityType<?> type, ServerLevel level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        entityData.define(DATA_POSE, Pose.STANDING);
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public ServerLevel level() { return level; }
    public void setLevel(ServerLevel level) { this.level = level; }

    public void setPos(double x, double y, double z) {
        // Only stores the coordinates; the real setPos also moves the bounding box and block
        // position.
        this.x = x; this.y = y; this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Any float is stored here; the real setYRot and setXRot ignore values that are not finite.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getXRot() { return xRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public float getYHeadRot() { return yHeadRot; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean onGround() { return onGround; }

    public void setPose(Pose pose) { entityData.set(DATA_POSE, pose); }
    public Pose getPose() { return entityData.get(DATA_POSE); }
    public void setShiftKeyDown(boolean down) { setSharedFlag(1, down); }
    public boolean isShiftKeyDown() { return getSharedFlag(1); }
    public void setSprinting(boolean sprinting) { setSharedFlag(3, sprinting); }
    public boolean isSprinting() { return getSharedFlag(3); }

    private boolean getSharedFlag(int bit) { return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << bit)) != 0; }

    private void setSharedFlag(int bit, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? b | (1 << bit) : b & ~(1 << bit)));
    }
}
