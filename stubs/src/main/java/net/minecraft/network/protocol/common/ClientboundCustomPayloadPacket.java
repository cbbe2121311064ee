// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.protocol.common;

import java.nio.charset.StandardCharsets;
import net.minecraft.network.protocol.Packet;

/** A plug-in channel message on its way to the client side (here: the proxy). */
public record ClientboundCustomPayloadPacket(String channel, byte[] data) implements Packet<Object> {
    @Override
    public String toString() {
        // Shows the payload bytes as text, with dots for unprintable ones; the real packet carries
        // a payload object and has a plain record toString.
        return "ClientboundCustomPayloadPacket[channel=" + channel + ", " + data.length + " bytes: "
                + new String(data, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]", ".") + "]";
    }
}
