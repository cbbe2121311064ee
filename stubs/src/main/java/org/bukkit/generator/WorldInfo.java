// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
    int getMinHeight();
    int getMaxHeight();
}
