// Stand-in for CoreProtect (not served here): only what LCodePhantom calls.
package standin.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Host;

/** The CoreProtect plug-in: its API records interactions, each printed at the console as it comes. */
public final class CoreProtect extends JavaPlugin {
    private final Api api = new Api();

    public Api getAPI() { return api; }

    public static final class Api {
        private final List<String> logged = new CopyOnWriteArrayList<>();

        /**
         * Kept only in memory and always true here, while real CoreProtect writes interactions to
         * its database.
         */
        public boolean logInteraction(String user, Location at) {
            String line = user + " at " + at.getWorld().getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ();
            logged.add(line);
            Host.get().out("[coreprotect] " + line);
            return true;
        }

        /** The interactions recorded so far, oldest first. */
        public List<String> logged() { return logged; }
    }
}
