/*
 * Drives the administrative /phantom commands through the console and a player on a booted server,
 * using the boot, reply, sql, npc and await helpers inherited from CommandTestBase. Writes to disk
 * and to the database happen asynchronously, so file and row checks go through await. Restarting
 * is done with stop followed by boot on the same directory.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;

/** /phantom save, backup, restore, the settings and status commands, and tab completion. */
class CommandAdminTest extends CommandTestBase {

    @Test
    void saveBackupAndConfirmedRestoreBringBackADeletedNpc() throws Exception {
        boot();
        host.run("phantom add Bob");
        Path memory = plugin().memoryStore().fileFor(npc("Bob"));
        // The reply counts 1 NPC, and the database holds exactly Bob's row afterwards.
        assertEquals("[Phantom] Saved all 1 NPCs & memory files.", reply("phantom save"));
        assertEquals(List.of("Bob"), sql("SELECT name FROM npcs"));
        String created = reply("phantom backup");
        assertTrue(created.startsWith("[Phantom] Backup created: phantom-backup-"));
        // The zip name is the last space-separated word of the reply, and that file sits under the
        // plugin's backups folder.
        String zip = created.substring(created.lastIndexOf(' ') + 1);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(dir.resolve("plugins/LCodePhantom/backups/" + zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // The order is fixed: database first, then config, then each NPC memory file under
        // memories/.
        assertEquals(List.of("phantom.db", "config.yml", "memories/" + memory.getFileName()), entries);
        // Run with no name, restore lists the available backups instead of restoring.
        assertEquals(List.of("[Phantom] Available backups: [" + zip + "]"), host.run("phantom restore"));

        host.run("phantom delete Bob");
        host.run("phantom delete Bob confirm");
        // The memory file is removed asynchronously after the confirmed delete, so the test waits
        // before checking the backup brings it back.
        await(() -> !Files.exists(memory));
        // A restore needs the same confirm step as delete; the first call only arms it.
        assertTrue(reply("phantom restore " + zip).startsWith("[Phantom] CONFIRM REQUIRED: Restore backup " + zip));
        assertEquals("[Phantom] Restored " + zip + ". Restart or /phantom reload to apply.",
                reply("phantom restore " + zip + " confirm"));
        assertTrue(Files.exists(memory));
        host.stop();
        // Bob comes back from the restored database on the next boot.
        boot();
        assertNotNull(npc("Bob"));
    }

    @Test
    void reloadDebugModelAndTheStatusReports() throws Exception {
        boot();
        host.join("Steve");
        host.run("phantom add Bob");
        // Debug starts off, so one toggle turns it on.
        assertEquals("[Phantom] Debug mode: ON", reply("phantom debug"));
        assertEquals("[Phantom] Groq model set -> small-model", reply("phantom model small-model"));
        assertEquals("[Phantom] Current Groq model: small-model", reply("phantom model"));
        assertTrue(host.run("phantom integrations").contains(
                " - Velocity/BungeeCord: BIDIRECTIONAL CHANNEL LIVE (lcodephantom:population)"));

        // The config file is rewritten on disk, so the reload below must take the model from the
        // file, drop the in-memory model set above, and turn debug back off.
        Servers.config(dir, "groq.model", "file-model", "population.sync-proxy-channel", "false");
        assertEquals("[Phantom] Configuration & integrations reloaded.", reply("phantom reload"));
        assertEquals("[Phantom] Current Groq model: file-model", reply("phantom model"));
        assertFalse(plugin().phantomConfig().debug());
        List<String> integrations = host.run("phantom integrations");
        assertEquals("[Phantom] Integrations:", integrations.get(0));
        // With the proxy channel switched off in the file, the integrations report now reads
        // disabled instead of live.
        assertTrue(integrations.contains(" - Velocity/BungeeCord: disabled in config"));

        List<String> status = host.run("phantom status");
        // Steve and Bob make the 1 + 1 = 2 population in the status report.
        assertEquals(" State: RUNNING | Gamemode: SMP | Population: 1 humans + 1 NPCs = 2 (disclosed=true)", status.get(1));
        assertTrue(status.get(2).startsWith(" Groq: model=file-model | key="));
        // The performance line is matched by shape, since TPS and timing values differ from run to
        // run.
        assertTrue(reply("phantom performance").matches(
                "\\[Phantom] TPS=[\\d.]+ \\| MSPT=[\\d.]+ms \\| BehaviorTick=[\\d.]+ms \\| Throttled=(true|false) \\| ActiveNPCs=1 \\| GroqQueue=0 .*"));
    }

    @Test
    void tabCompletionOffersSubcommandsThatAllRunNpcNamesAndActivities() throws Exception {
        boot();
        host.run("phantom add Bob");
        host.join("Alex");
        // A non-OP player gets no completions at all.
        assertEquals(List.of(), host.server().getCommandMap().tabComplete(host.player("Alex"), "phantom "));
        assertEquals(List.of("Completions: population"), host.run("tab phantom po"));
        assertEquals(List.of("Completions: set, sync"), host.run("tab phantom population s"));
        assertEquals(List.of("Completions: Bob"), host.run("tab phantom info b"));
        assertEquals(List.of("Completions: MINE, MINIGAME"), host.run("tab phantom activity Bob mi"));
        List<String> subs = host.server().getCommandMap().tabComplete(host.console(), "phantom ");
        // Every one of the 50 subcommands the console is offered must be known to the dispatcher,
        // so a completion list and a handler cannot drift apart.
        assertEquals(50, subs.size());
        for (String sub : subs) {
            assertFalse(reply("phantom " + sub).startsWith("[Phantom] Unknown subcommand"), sub);
        }
    }
}
