// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/**
 * Holds only the reason; the real record also carries an optional report path and bug report link.
 */
public record DisconnectionDetails(Component reason) { }
