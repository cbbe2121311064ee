// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) { }
