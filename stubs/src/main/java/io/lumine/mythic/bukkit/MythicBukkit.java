// Stand-in for MythicMobs (not served here): only what LCodePhantom calls.
package io.lumine.mythic.bukkit;

import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInPlugins;

/** The MythicMobs plug-in: its mob manager knows the mob names of its mobs.yml. */
public final class MythicBukkit extends JavaPlugin {
    private static volatile MythicBukkit instance;
    private MobManager mobManager;

    public static MythicBukkit inst() { return instance; }

    public MobManager getMobManager() { return mobManager; }

    @Override
    public void onEnable() {
        mobManager = new MobManager((List<?>) StandInPlugins.data(this, "mobs.yml", """
                # The custom mobs the stand-in MythicMobs knows, by internal name.
                mobs: [SkeletalKnight, FrostWraith, EmberGolem, CaveBroodmother]
                """).get("mobs"));
        instance = this;
    }

    @Override
    public void onDisable() { instance = null; }

    public record MobManager(List<?> getMobNames) { }
}
