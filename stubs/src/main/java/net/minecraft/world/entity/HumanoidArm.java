// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
