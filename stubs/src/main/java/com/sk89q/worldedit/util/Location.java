// Stand-in for WorldEdit (not served here): only what LCodePhantom calls.
package com.sk89q.worldedit.util;

/** A point in a world, as WorldGuard's region queries take it. */
public record Location(String world, double x, double y, double z) { }
