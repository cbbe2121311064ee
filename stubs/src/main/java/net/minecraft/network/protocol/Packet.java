// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.protocol;

/** A packet; T is the listener side that handles it. */
public interface Packet<T> { }
