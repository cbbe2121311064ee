package com.valmedor.lcode.phantom.integrations;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reflection-based discovery and interaction with the wider Bukkit
 * ecosystem. Lookups into other plugins are wrapped in try/catch so an
 * absent or version-mismatched JAR can never break the plugin.
 */
public final class PluginAdapters {

    /**
     * Static helpers only, never instantiated.
     */
    private PluginAdapters() {}

    /** Vault economy name with its plural currency name, if a Vault economy is registered. */
    public static Optional<String> discoverVaultCurrency() {
        // Checked before Class.forName so a missing Vault returns empty without an exception.
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return Optional.empty();
        try {
            Class<?> econClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp =
                    Bukkit.getServicesManager().getRegistration(econClass);
            // The registration is null when no economy plugin has registered with Vault.
            if (rsp == null || rsp.getProvider() == null) return Optional.empty();
            Object econ = rsp.getProvider();
            Object name = econClass.getMethod("getName").invoke(econ);
            Object plural = econClass.getMethod("currencyNamePlural").invoke(econ);
            // For example, name "Economy" with plural "dollars" gives "Economy (dollars)". A blank
            // plural gives just "Economy".
            return Optional.of(name + (String.valueOf(plural).isBlank() ? "" : " (" + plural + ")"));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    /** Sorted LuckPerms group names. */
    public static List<String> discoverLuckPermsGroups() {
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) return List.of();
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            // Any exception from the provider, such as one thrown before LuckPerms finishes
            // loading, yields an empty list.
            Object lp = providerClass.getMethod("get").invoke(null);
            Object gm = lp.getClass().getMethod("getGroupManager").invoke(lp);
            Collection<?> groups = (Collection<?>) gm.getClass().getMethod("getLoadedGroups").invoke(gm);
            List<String> out = new ArrayList<>();
            for (Object g : groups) out.add(String.valueOf(g.getClass().getMethod("getName").invoke(g)));
            // Sorted so the output is stable and callers that truncate keep the alphabetically
            // first names.
            Collections.sort(out);
            return out;
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** Sorted Essentials warp names. */
    public static List<String> discoverEssentialsWarps() {
        Plugin ess = Bukkit.getPluginManager().getPlugin("Essentials");
        if (ess == null || !ess.isEnabled()) return List.of();
        try {
            // Called on the plugin instance's runtime class, so no class name lookup is needed.
            Object warps = ess.getClass().getMethod("getWarps").invoke(ess);
            Collection<?> names = (Collection<?>) warps.getClass().getMethod("getList").invoke(warps);
            List<String> out = new ArrayList<>();
            for (Object n : names) out.add(String.valueOf(n));
            Collections.sort(out);
            return out;
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** MythicMobs custom mob names, at most 25. */
    public static List<String> discoverMythicMobTypes() {
        if (!Bukkit.getPluginManager().isPluginEnabled("MythicMobs")) return List.of();
        try {
            Class<?> mmClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Object inst = mmClass.getMethod("inst").invoke(null);
            Object mgr = inst.getClass().getMethod("getMobManager").invoke(inst);
            Collection<?> names = (Collection<?>) mgr.getClass().getMethod("getMobNames").invoke(mgr);
            List<String> out = new ArrayList<>();
            for (Object n : names) {
                out.add(String.valueOf(n));
                // Checked after adding, so at most 25 names are returned. They are in MythicMobs'
                // own order, not sorted.
                if (out.size() >= 25) break;
            }
            return out;
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** Names of the enabled custom item engines (ItemsAdder / Oraxen / Nexo). */
    public static List<String> discoverCustomItemsNamespaces() {
        // Only the enabled state is checked. No API of these engines is touched.
        List<String> found = new ArrayList<>();
        if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) found.add("ItemsAdder");
        if (Bukkit.getPluginManager().isPluginEnabled("Oraxen")) found.add("Oraxen");
        if (Bukkit.getPluginManager().isPluginEnabled("Nexo")) found.add("Nexo");
        return found;
    }

    /**
     * Logs an NPC interaction to CoreProtect. Returns true when the log
     * succeeded. The CoreProtect API is reflective so the manager never
     * hard-depends on its class.
     */
    public static boolean logCoreProtectInteraction(String npcName, Location loc) {
        // An absent CoreProtect (a null lookup) returns false.
        Plugin cp = Bukkit.getPluginManager().getPlugin("CoreProtect");
        if (cp == null || !cp.isEnabled()) return false;
        if (loc == null) return false;
        try {
            Object api = cp.getClass().getMethod("getAPI").invoke(cp);
            if (api == null) return false;
            // Resolved on the API's runtime class. Comparing with Boolean.TRUE turns a null or
            // non-Boolean result into false.
            Method logInt = api.getClass()
                    .getMethod("logInteraction", String.class, Location.class);
            // CoreProtect takes a user name; NPC entries are prefixed with "#phantom:".
            return Boolean.TRUE.equals(logInt.invoke(api, "#phantom:" + npcName, loc));
        } catch (Throwable t) {
            return false;
        }
    }
}
