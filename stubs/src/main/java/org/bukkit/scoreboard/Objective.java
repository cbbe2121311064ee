// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import net.kyori.adventure.text.Component;

public final class Objective {
    private final String name;
    private final Component displayName;
    private final Map<String, Score> scores = new ConcurrentSkipListMap<>();

    /**
     * The criteria argument is dropped, so it cannot be read back from the objective as it can in
     * Bukkit.
     */
    Objective(String name, Criteria criteria, Component displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, Score::new); }
    public Map<String, Score> getScores() { return scores; }
}
