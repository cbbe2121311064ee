package com.valmedor.lcode.phantom.integrations;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion exposing Phantom state to any other plugin.
 * <ul>
 *   <li>{@code %phantom_count%} / {@code %phantom_npcs%} — active NPC count</li>
 *   <li>{@code %phantom_humans%} — real human players</li>
 *   <li>{@code %phantom_total%} / {@code %phantom_total_population%} / {@code %phantom_online%} — combined population</li>
 *   <li>{@code %phantom_disclosed%} — whether NPC participation is disclosed</li>
 *   <li>{@code %phantom_gamemode%} — detected gamemode</li>
 *   <li>{@code %phantom_tps%} — current TPS</li>
 *   <li>{@code %phantom_status%} — running / paused</li>
 * </ul>
 */
public final class PhantomPlaceholderExpansion extends PlaceholderExpansion {

    private final LCodePhantomPlugin plugin;

    public PhantomPlaceholderExpansion(LCodePhantomPlugin plugin) { this.plugin = plugin; }

    /**
     * The identifier forms the prefix, as in %phantom_tps%.
     */
    @Override public @NotNull String getIdentifier() { return "phantom"; }
    @Override public @NotNull String getAuthor() { return "Example Studio"; }
    @Override public @NotNull String getVersion() { return "1.3.0"; }
    /**
     * True keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // ROOT lowercasing makes matching case-insensitive and independent of the server locale.
        // The player is ignored because every value is server-wide.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "count", "npcs" -> String.valueOf(plugin.population().getActiveNpcCount());
            case "humans" -> String.valueOf(plugin.population().getHumanCount());
            case "total", "total_population", "online" -> String.valueOf(plugin.population().getCombinedPopulation());
            case "disclosed" -> String.valueOf(plugin.population().isNpcParticipationDisclosed());
            case "gamemode" -> plugin.knowledge().detectedGamemode();
            // Index 0 is the one-minute average. ROOT keeps a dot decimal separator, so 19.987
            // becomes "19.99".
            case "tps" -> String.format(Locale.ROOT, "%.2f", Bukkit.getTPS()[0]);
            case "status" -> plugin.isGlobalPaused() ? "paused" : "running";
            // Null tells PlaceholderAPI the placeholder is unknown.
            default -> null;
        };
    }
}
