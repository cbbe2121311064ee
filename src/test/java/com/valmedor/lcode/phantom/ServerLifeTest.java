/*
 * Checks the plugin's life on a real server: what enabling creates and registers, how NPCs saved
 * in one run return in the next, what disabling writes and closes, the RCON log filter and the
 * autosave timer. Tests that span a restart stop the host, change settings with Servers.config in
 * the same folder and start again, so phantom.db and the memory files carry over from one run to
 * the next.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.api.PhantomAPI;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.valmedor.lcode.phantom.storage.SqliteStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

/** Enable, restore, disable, RCON lines, autosave. */
class ServerLifeTest extends ServerCase {

    /**
     * The same data folder that Servers.config writes config.yml into.
     */
    private Path data() { return dir.resolve("plugins/LCodePhantom"); }

    @Test
    void enableSavesConfigOpensStorageAndRegistersServiceAndCommand() throws Exception {
        host = Servers.start(dir);
        // On the first start the default config is written out to the data folder.
        assertTrue(Files.readString(data().resolve("config.yml")).contains("silence-rcon-spam: true"));
        assertTrue(Files.isRegularFile(data().resolve("phantom.db")));
        assertTrue(Files.isDirectory(data().resolve("memories")) && Files.isDirectory(data().resolve("backups")));
        assertSame(plugin().population(), Bukkit.getServicesManager().load(PhantomAPI.class));
        PluginCommand cmd = (PluginCommand) Bukkit.getCommandMap().getCommand("phantom");
        assertSame(plugin(), cmd.getPlugin());
        // Running the bare command returns usage lines naming subcommands, which shows that an
        // executor is attached to it.
        assertTrue(host.run("phantom").stream().anyMatch(l -> l.contains("addrandom")), "executor set");
        assertTrue(plugin().integrations().statusMap().get("PlaceholderAPI").startsWith("HOOKED"));
        assertTrue(plugin().knowledge().allKnowledge().stream().anyMatch(r -> r.topic().equals("gamemode")), "server scanned");
        // Pattern.quote turns the whole expected line into a literal, so its brackets and pipes
        // are not read as regex syntax.
        assertTrue(logged(Pattern.quote("[LCodePhantom] LCode Phantom v1.3.0 enabled (Example Studio) | gamemode=SMP"
                + " | onlineRegistrar=true | groqKey=not-set")));
    }

    @Test
    void restoreBringsBackSpawnedNpcsAfter40TicksThenTopsUpToTarget() throws Exception {
        host = Servers.start(dir);
        host.tick(41);
        host.run("phantom add Bob");
        host.run("phantom add Dormant");
        // Dormant is kept in storage but not spawned, while Bob stays spawned when the server
        // stops.
        host.run("phantom despawn Dormant");
        host.stop();

        // Two NPCs are saved and the target is 3, so restore has to top up by one.
        Servers.config(dir, "population.target", "3");
        host = Servers.start(dir);
        // After 39 ticks nothing has been restored yet; the 40th tick triggers it.
        host.tick(39);
        assertNull(host.player("Bob"));
        host.tick(1);
        // Both saved NPCs are restored, and only Bob was active.
        assertTrue(logged(Pattern.quote("Restored 2 NPCs (1 active).")));
        assertNotNull(host.player("Bob"));
        // Top-up worked through: the dormant NPC is respawned first, giving 2 active, then one new
        // NPC is made, giving 3 active and 3 in total.
        assertNotNull(host.player("Dormant"), "a dormant NPC is reused first");
        assertEquals(3, plugin().population().getActiveNpcCount());
        assertEquals(3, plugin().population().getAllNpcs().size());
    }

    @Test
    void disableSavesEverythingDespawnsQuietlyAndClosesStorage() throws Exception {
        // Behavior every tick lets Bob move soon enough for the wander check below.
        Servers.config(dir, "behavior.tick-interval", "1");
        host = Servers.start(dir);
        host.tick(41);
        host.run("phantom add Bob");
        PhantomNpc bob = plugin().population().getNpc("Bob").orElseThrow();
        double x = bob.x();
        double z = bob.z();
        assertTrue(host.tickUntil(() -> bob.x() != x || bob.z() != z, Duration.ofSeconds(10)), "Bob wanders");
        // The plugin reference is taken before the stop so that its storage can still be probed
        // afterwards.
        LCodePhantomPlugin plugin = plugin();
        host.stop();

        assertNull(host.player("Bob"));
        // Despawning on disable is quiet: no leave message is logged for Bob.
        assertFalse(logged("left the game"));
        assertTrue(logged("LCode Phantom v1.3.0 disabled cleanly."));
        // After disable, the plugin's own store throws SQLException, so it has been closed.
        assertThrows(SQLException.class, () -> plugin.sqlite().loadAllNpcs());
        // A fresh store on the same file reads back the coordinates Bob had last, so the position
        // was saved at disable and not only at add time.
        try (SqliteStore db = new SqliteStore(data().resolve("phantom.db"))) {
            PhantomNpc saved = db.loadAllNpcs().get(0);
            assertEquals(bob.x(), saved.x());
            assertEquals(bob.z(), saved.z());
        }
    }

    @Test
    void rconClientThreadLinesAreSilenced() {
        host = Servers.start(dir);
        // Only the client thread line is filtered out; the listener line from the same logger
        // still reaches the console.
        LogManager.getLogger("RCON").info("Thread RCON Client /127.0.0.1 started");
        LogManager.getLogger("RCON").info("Thread RCON Listener started");
        assertTrue(logged("Thread RCON Listener started"));
        assertFalse(logged("Thread RCON Client"));
    }

    @Test
    void autosaveWritesEveryNpcAtItsInterval() throws Exception {
        host = Servers.start(dir);
        host.tick(41);
        host.run("phantom add Bob");
        host.run("phantom despawn Bob");
        // The memory file path is resolved while the host is still running and Bob still exists.
        Path memory = plugin().memoryStore().fileFor(plugin().population().getNpc("Bob").orElseThrow());
        host.stop();
        // The file is deleted after the stop, so only a write in the next run can bring it back.
        Files.delete(memory);

        // 15 seconds at 20 ticks per second puts the first autosave at tick 300.
        Servers.config(dir, "storage.autosave-interval-seconds", "15");
        host = Servers.start(dir);
        // At 299 ticks the autosave has not run yet, and the test expects no other write to a
        // dormant NPC's file.
        host.tick(299);
        assertFalse(Files.exists(memory), "a dormant NPC is saved by nothing else");
        assertTrue(host.tickUntil(() -> Files.exists(memory), Duration.ofSeconds(5)), "autosave at tick 300");
    }
}
