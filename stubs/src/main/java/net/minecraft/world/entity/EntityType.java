// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.world.entity;

public record EntityType<T>(String id) {
    /**
     * Only PLAYER exists in this stub.
     */
    public static final EntityType<Avatar> PLAYER = new EntityType<>("minecraft:player");
}
