/*
 * Gives an NPC's server-side player handle a play listener, built from the same server,
 * connection, player and cookie arguments a real login uses. Nothing is overridden, so all
 * handling comes from the superclass and the connection passed in.
 */
package com.valmedor.lcode.phantom.nms;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * The play listener of an NPC handle. It wraps a {@link PhantomConnection}, so everything the
 * server sends to the NPC is dropped.
 */
public final class PhantomPacketListener extends ServerGamePacketListenerImpl {

    public PhantomPacketListener(MinecraftServer server, Connection connection, ServerPlayer player,
                                 CommonListenerCookie cookie) {
        // The caller supplies the connection, so whether outgoing packets go anywhere depends on
        // what it passes.
        super(server, connection, player, cookie);
    }
}
