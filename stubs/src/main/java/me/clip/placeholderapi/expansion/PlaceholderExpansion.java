// Stand-in for PlaceholderAPI (not served here): only what LCodePhantom calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() { return PlaceholderAPIPlugin.registerExpansion(this); }
}
