// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.syncher;

/**
 * Has no serializer, unlike the real accessor.
 */
public record EntityDataAccessor<T>(int id) { }
