// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundRemoveEntitiesPacket[entityIds=" + Arrays.toString(entityIds) + "]"; }
}
