// Stand-in Paper server (not served here): the host's own running part.
package standin;

import com.sk89q.worldguard.WorldGuard;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.luckperms.api.LuckPermsStandIn;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.plugins.CoreProtect;
import standin.plugins.Essentials;
import standin.plugins.Vault;

/**
 * The stand-in plug-ins a start may name (--with=NAME,...), each carrying its own small data in
 * its data folder plugins/NAME/.
 */
public final class StandInPlugins {
    public static final List<String> NAMES = List.of("Vault", "LuckPerms", "Essentials", "MythicMobs",
            "WorldGuard", "CoreProtect", "ItemsAdder", "Oraxen", "Nexo");

    private StandInPlugins() { }

    public static void add(Host host, String name) {
        switch (name) {
            case "Vault" -> add(host, new Vault(), name, Map.of());
            case "LuckPerms" -> add(host, new LuckPermsStandIn(), name, Map.of());
            case "MythicMobs" -> add(host, new MythicBukkit(), name, Map.of());
            case "Essentials" -> {
                Map<String, Object> commands = new LinkedHashMap<>();
                for (String c : Essentials.COMMANDS) commands.put(c, Map.of());
                add(host, new Essentials(), name, commands);
            }
            case "WorldGuard" -> {
                WorldGuard wg = new WorldGuard();
                add(host, wg, name, Map.of());
                host.addConsoleCommand("region", w -> region(host, wg, w));
            }
            case "CoreProtect" -> {
                CoreProtect cp = new CoreProtect();
                add(host, cp, name, Map.of());
                host.addConsoleCommand("coreprotect", w -> {
                    List<String> logged = cp.getAPI().logged();
                    host.console().sendMessage("[coreprotect] " + logged.size() + " interaction(s) logged");
                    for (String line : logged) host.console().sendMessage("[coreprotect] " + line);
                });
            }
            // Only their being enabled is looked at.
            case "ItemsAdder", "Oraxen", "Nexo" -> add(host, new JavaPlugin() { }, name, Map.of());
            default -> throw new IllegalArgumentException("No stand-in plug-in named " + name + "; there are " + NAMES);
        }
    }

    private static void add(Host host, JavaPlugin plugin, String name, Map<String, ?> commands) {
        host.addPlugin(plugin, new PluginMeta(name, "1.0-standin", plugin.getClass().getName(),
                List.copyOf(commands.keySet()), List.of()), null, commands);
    }

    /** region: lists the regions; region NAME WORLD x1 y1 z1 x2 y2 z2: adds (or replaces) one and keeps it. */
    private static void region(Host host, WorldGuard wg, String[] w) {
        if (w.length == 1) {
            wg.regions().forEach((n, c) -> host.console().sendMessage("[WorldGuard] " + n + ": " + c));
        } else if (w.length == 9 && Bukkit.getWorld(w[2]) != null) {
            // A corner that is not a whole number throws here, and the console reports it.
            for (int i = 3; i < 9; i++) Integer.parseInt(w[i]);
            wg.defineRegion(w[1], String.join(" ", List.of(w).subList(2, 9)));
            host.console().sendMessage("[WorldGuard] Region " + w[1] + " defined: " + wg.regions().get(w[1]));
        } else {
            host.console().sendMessage("Usage: region NAME WORLD x1 y1 z1 x2 y2 z2 (corners, whole blocks)");
        }
    }

    /** The YAML map in a stand-in plug-in's data folder, written from the defaults first when absent. */
    public static Map<String, Object> data(JavaPlugin plugin, String file, String defaults) {
        Path path = plugin.getDataFolder().toPath().resolve(file);
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, defaults);
            }
            Map<String, Object> data = new Yaml().load(Files.readString(path));
            return data == null ? Map.of() : data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
