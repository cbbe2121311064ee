// Stand-in for Essentials (not served here): only what LCodePhantom calls.
package standin.plugins;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInPlugins;

/**
 * The Essentials plug-in: the warps of its warps.yml, and the player commands spawn, warp [name],
 * warps, sethome and home, which move the player. Each use is logged at the console.
 */
public final class Essentials extends JavaPlugin implements CommandExecutor {
    public static final List<String> COMMANDS = List.of("spawn", "warp", "warps", "sethome", "home");
    /** "WORLD x y z" by warp name. */
    private final Map<String, String> warps = new TreeMap<>();
    /**
     * Homes live only in memory here, one per player, while Essentials saves named homes in each
     * player's user data.
     */
    private final Map<UUID, Location> homes = new ConcurrentHashMap<>();

    public Warps getWarps() { return new Warps(List.copyOf(warps.keySet())); }

    public record Warps(List<String> getList) { }

    @Override
    public void onEnable() {
        Object data = StandInPlugins.data(this, "warps.yml", """
                # Warps by name: WORLD x y z
                warps:
                  market: world 20.5 64 20.5
                  mine: world -20.5 64 35.5
                  nether: world_nether 0.5 64 0.5
                """).get("warps");
        warps.clear();
        if (data instanceof Map<?, ?> m) m.forEach((k, v) -> warps.put(String.valueOf(k), String.valueOf(v)));
        for (String c : COMMANDS) getCommand(c).setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof CraftPlayer player)) {
            reply(sender, label, "Only players can use /" + label + ".");
            return true;
        }
        // No permission is checked here, unlike Essentials, which requires a permission for each
        // of these commands.
        switch (command.getName()) {
            case "spawn" -> moveTo(player, label, Bukkit.getWorlds().get(0).getSpawnLocation(), "spawn");
            case "warp" -> {
                if (args.length == 0) {
                    reply(player, label, "Warps: " + String.join(", ", warps.keySet()));
                } else if (!warps.containsKey(args[0])) {
                    reply(player, label, "Warp " + args[0] + " does not exist.");
                } else {
                    String[] p = warps.get(args[0]).trim().split("\\s+");
                    moveTo(player, label, new Location(Bukkit.getWorld(p[0]), Double.parseDouble(p[1]),
                            Double.parseDouble(p[2]), Double.parseDouble(p[3])), "warp " + args[0]);
                }
            }
            case "warps" -> reply(player, label, "Warps: " + String.join(", ", warps.keySet()));
            case "sethome" -> {
                homes.put(player.getUniqueId(), player.getLocation());
                reply(player, label, "Home set at " + where(player.getLocation()) + ".");
            }
            default -> {
                Location home = homes.get(player.getUniqueId());
                if (home == null) reply(player, label, "You have no home; set one with /sethome.");
                else moveTo(player, label, home, "home");
            }
        }
        return true;
    }

    private void moveTo(CraftPlayer player, String label, Location to, String what) {
        CraftWorld from = (CraftWorld) player.getWorld();
        // Sets the level and position directly, so no PlayerTeleportEvent is fired, unlike a
        // Bukkit teleport.
        player.getHandle().setLevel(((CraftWorld) to.getWorld()).getHandle());
        player.getHandle().setPos(to.getX(), to.getY(), to.getZ());
        // A move to another world is a world change, as the server tells plug-ins of it.
        if (from != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(player, from));
        reply(player, label, "Teleported to " + what + " (" + where(to) + ").");
    }

    private static String where(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    private void reply(CommandSender sender, String label, String text) {
        sender.sendMessage(text);
        getLogger().info(sender.getName() + " /" + label + ": " + text);
    }
}
