// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Every registered command by label, plain and "fallback:label". */
public final class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public Map<String, Command> getKnownCommands() { return known; }

    public void register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        known.putIfAbsent(label, command);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
    }

    public Command getCommand(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }

    /** Runs a line without its slash; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        Command cmd = getCommand(parts[0]);
        if (cmd == null) return false;
        cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command cmd = getCommand(parts[0]);
        // Returns an empty list for a line with no space, where the real map completes command
        // labels, and for an unknown command, where the real map returns null.
        if (cmd == null || parts.length < 2) return List.of();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
