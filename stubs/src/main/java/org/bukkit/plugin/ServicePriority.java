// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
