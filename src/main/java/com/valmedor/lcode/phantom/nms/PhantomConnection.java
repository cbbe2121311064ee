package com.valmedor.lcode.phantom.nms;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * A real {@link Connection} subclass backed by an {@link EmbeddedChannel}.
 *
 * <ul>
 *     <li>{@link #isConnected()} always returns {@code true}.</li>
 *     <li>All send paths are no-ops, so nothing is written to the embedded channel.</li>
 * </ul>
 */
public final class PhantomConnection extends Connection {

    public PhantomConnection() {
        // SERVERBOUND is the inbound packet flow of a server-side connection.
        super(PacketFlow.SERVERBOUND);
        // Gives Connection a non-null channel without any socket behind it.
        this.channel = new EmbeddedChannel();
    }

    @Override
    public boolean isConnected() {
        // Keeps the server treating the NPC as connected, so it is never dropped as dead.
        return true;
    }

    @Override
    public void send(Packet<?> packet) {
        // Packets addressed to the fake player are discarded.
    }

    @Override
    public void send(Packet<?> packet, @Nullable ChannelFutureListener listener) {
        // no-op
    }

    @Override
    public void send(Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) {
        // no-op
    }

    @Override
    public void tick() {
        // No keepalive/timeouts.
    }

    /** Prevents disconnecting this handle through the Connection API. */
    @Override
    public void disconnect(DisconnectionDetails detailsAndErrorCode) {
        // no-op
    }
}
