// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.entity;

public interface Monster extends Entity { }
