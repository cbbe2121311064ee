// Stand-in for CraftBukkit (not served here): only what LCodePhantom calls.
package org.bukkit.craftbukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.Host;

/** The Bukkit view of a server player, a human or an NPC. */
public final class CraftPlayer implements Player {
    private final ServerPlayer handle;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public CraftPlayer(ServerPlayer handle) { this.handle = handle; }

    public ServerPlayer getHandle() { return handle; }

    /** The chat lines this human player was sent. */
    public List<String> received() { return received; }

    @Override public String getName() { return handle.getGameProfile().name(); }
    @Override public UUID getUniqueId() { return handle.getUUID(); }
    @Override public World getWorld() { return handle.level().getWorld(); }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    /**
     * Always false here, where CraftBukkit reports whether the entity is no longer alive.
     */
    @Override public boolean isDead() { return false; }
    @Override public boolean isOp() { return Host.get().isOp(getName()); }

    @Override
    public Location getLocation() {
        return new Location(getWorld(), handle.getX(), handle.getY(), handle.getZ(), handle.getYRot(), handle.getXRot());
    }

    @Override
    public boolean isOnline() {
        return Host.get().minecraft().getPlayerList().getPlayer(getUniqueId()) == handle;
    }

    /** An NPC has no screen: only a human's lines are kept and printed. */
    @Override
    public void sendMessage(String message) {
        if (!Host.get().isHuman(this)) return;
        received.add(message);
        Host.get().out("[to " + getName() + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Goes out over this player's connection, when the plug-in registered the channel. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered by " + source.getName());
        }
        // Sent even when the client never registered the channel, where CraftBukkit drops the
        // message.
        handle.connection.send(new ClientboundCustomPayloadPacket(channel, message.clone()));
    }

    @Override
    public String toString() { return "CraftPlayer{name=" + getName() + "}"; }
}
