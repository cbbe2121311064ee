// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
