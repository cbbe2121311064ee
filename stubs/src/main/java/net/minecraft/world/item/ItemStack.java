// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.world.item;

/**
 * Only an id and a count; the real stack holds an Item and components.
 */
public record ItemStack(String item, int count) { }
