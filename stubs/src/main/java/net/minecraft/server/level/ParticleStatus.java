// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
