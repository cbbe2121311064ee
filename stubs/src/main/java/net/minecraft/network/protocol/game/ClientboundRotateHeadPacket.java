// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundRotateHeadPacket(int id, byte yHeadRot) implements Packet<Object> {
    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) { this(entity.getId(), yHeadRot); }
}
