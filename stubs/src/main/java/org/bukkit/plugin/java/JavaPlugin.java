// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import standin.Host;

/** A plug-in's main class. The host calls init before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private PluginMeta meta;
    private File dataFolder;
    private URL resourceBase;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Host only: gives the plug-in its description, data folder and the folder of its resources. */
    public final void init(PluginMeta meta, File dataFolder, URL resourceBase) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.resourceBase = resourceBase;
        this.logger = Host.pluginLogger(meta.getName());
    }

    /** Host only: enables or disables the plug-in, calling onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public final String getName() { return meta.getName(); }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return Bukkit.getServer(); }

    /** A file packed with the plug-in, or null. */
    public InputStream getResource(String name) {
        try {
            return new URL(resourceBase, name).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // Without a config.yml packed in the plug-in this returns quietly, unlike Bukkit,
            // whose saveResource throws IllegalArgumentException for a missing embedded resource.
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Only the file on disk is read here, while Bukkit's reloadConfig also sets the packed
        // config.yml as the defaults.
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    public PluginCommand getCommand(String name) {
        // Only the namespaced label is looked up, exactly as given; Bukkit lowercases the name and
        // tries the plain label before the namespaced one.
        Command c = Bukkit.getCommandMap().getCommand(meta.getName() + ":" + name);
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }
}
