// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;

/**
 * relatives takes any set here; the real packet takes a set of Relative flags.
 */
public record ClientboundTeleportEntityPacket(int id, PositionMoveRotation change, Set<?> relatives, boolean onGround)
        implements Packet<Object> {
    public static ClientboundTeleportEntityPacket teleport(int id, PositionMoveRotation change, Set<?> relatives,
                                                           boolean onGround) {
        return new ClientboundTeleportEntityPacket(id, change, relatives, onGround);
    }
}
