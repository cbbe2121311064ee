// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.scoreboard;

public final class Score {
    private final String entry;
    private volatile int score;

    Score(String entry) { this.entry = entry; }

    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
}
