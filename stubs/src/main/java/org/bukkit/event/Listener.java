// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.event;

public interface Listener { }
