// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import net.kyori.adventure.text.Component;

public final class Scoreboard {
    private final Map<String, Objective> objectives = new ConcurrentSkipListMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }
    /**
     * A live, name-sorted view of the map in this stub, whereas Bukkit's getObjectives returns an
     * unmodifiable set snapshot.
     */
    public Collection<Objective> getObjectives() { return objectives.values(); }

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }
}
