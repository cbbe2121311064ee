// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.scoreboard;

public record Criteria(String getName) {
    public static final Criteria DUMMY = new Criteria("dummy");
}
