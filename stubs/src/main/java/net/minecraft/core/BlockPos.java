// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) { }
