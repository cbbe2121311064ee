// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Suggests nothing by default; the real Command suggests online player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
}
