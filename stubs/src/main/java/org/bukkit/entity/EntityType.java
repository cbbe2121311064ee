// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.entity;

public enum EntityType { PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER }
