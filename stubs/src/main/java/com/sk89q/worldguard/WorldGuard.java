// Stand-in for WorldGuard (not served here): only what LCodePhantom calls.
package com.sk89q.worldguard;

import com.sk89q.worldedit.util.Location;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.StandInPlugins;

/**
 * The WorldGuard plug-in, also its own API entry point: cuboid regions, kept in regions.yml as
 * "WORLD x1 y1 z1 x2 y2 z2" by name, and the query for the regions at a point.
 */
public final class WorldGuard extends JavaPlugin {
    private static volatile WorldGuard instance;
    private final Map<String, String> regions = new TreeMap<>();

    /**
     * Null until this plug-in is enabled and again after it is disabled, unlike WorldGuard, whose
     * getInstance always returns its singleton.
     */
    public static WorldGuard getInstance() { return instance; }

    public Platform getPlatform() { return new Platform(); }

    @Override
    public void onEnable() {
        Map<String, Object> data = StandInPlugins.data(this, "regions.yml", """
                # Cuboid regions by name: WORLD x1 y1 z1 x2 y2 z2 (corners, inclusive). The console adds
                # them with: region NAME WORLD x1 y1 z1 x2 y2 z2
                regions: {}
                """);
        regions.clear();
        if (data.get("regions") instanceof Map<?, ?> m) m.forEach((k, v) -> regions.put(String.valueOf(k), String.valueOf(v)));
        instance = this;
    }

    @Override
    public void onDisable() { instance = null; }

    /** Adds or replaces a region (world and two corners) and saves them all. */
    public void defineRegion(String name, String cuboid) {
        regions.put(name, cuboid);
        try {
            Files.writeString(getDataFolder().toPath().resolve("regions.yml"), new Yaml().dump(Map.of("regions", regions)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Map<String, String> regions() { return regions; }

    private static boolean contains(String cuboid, Location at) {
        String[] c = cuboid.trim().split("\\s+");
        double[] p = {at.x(), at.y(), at.z()};
        for (int i = 0; i < 3; i++) {
            int a = Integer.parseInt(c[1 + i]), b = Integer.parseInt(c[4 + i]), v = (int) Math.floor(p[i]);
            if (v < Math.min(a, b) || v > Math.max(a, b)) return false;
        }
        return c[0].equals(at.world());
    }

    /** The chain the plug-in walks: platform, region container, query, the regions applying at a point. */
    public final class Platform {
        public RegionContainer getRegionContainer() { return new RegionContainer(); }
    }

    public final class RegionContainer {
        public RegionQuery createQuery() { return new RegionQuery(); }
    }

    public final class RegionQuery {
        /**
         * Gives region names, where WorldGuard's ApplicableRegionSet.getRegions gives
         * ProtectedRegion objects.
         */
        public ApplicableRegions getApplicableRegions(Location at) {
            return new ApplicableRegions(regions.entrySet().stream().filter(e -> contains(e.getValue(), at))
                    .map(Map.Entry::getKey).collect(Collectors.toSet()));
        }
    }

    /** The names of the regions applying at a point. */
    public record ApplicableRegions(Set<String> getRegions) { }
}
