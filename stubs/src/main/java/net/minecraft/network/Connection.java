// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** A network connection to one client; what it writes depends on the side behind it. */
public class Connection {
    public Channel channel;
    public Connection(PacketFlow receiving) { }

    public boolean isConnected() { return channel != null && channel.isOpen(); }

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, ChannelFutureListener listener) { send(packet, listener, true); }

    /**
     * Ignores the listener and the flush flag and always writes and flushes, unlike Minecraft's
     * Connection.
     */
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (channel != null) channel.writeAndFlush(packet);
    }

    public void tick() { }

    public void disconnect(DisconnectionDetails details) {
        if (channel != null) channel.close();
    }
}
