/*
 * Drives the /phantom population, learning, knowledge, scan and knowledge-file subcommands through
 * the console and checks each first reply line against exact text. Each test boots a fresh server
 * through CommandTestBase. It then cross-checks the reply against plugin state (the active NPC
 * count, learned scores, the detected gamemode) or against rows read straight from phantom.db.
 * Values saved off the main thread are polled with await, while synchronous results are asserted
 * at once.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.model.PhantomNpc;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** /phantom population and the learning and knowledge subcommands. */
class CommandPopulationLearningTest extends CommandTestBase {

    /**
     * Counts only the NPCs that are currently active, not all stored NPCs, which reset leaves in
     * place.
     */
    private int active() {
        return plugin().population().getActiveNpcCount();
    }

    @Test
    void populationSubcommandsMoveTheActiveCountWithinMinAndMax() throws Exception {
        boot();
        // One real player is online, so every "combined" figure below is the active NPC count plus
        // one.
        host.join("Steve");
        assertEquals("[Phantom] Population target=2 -> active NPCs=2 (combined=3)", reply("phantom population set 2"));
        assertEquals("[Phantom] Added +3 -> active NPCs=5", reply("phantom population add 3"));
        assertEquals("[Phantom] Removed -1 -> active NPCs=4", reply("phantom population remove 1"));
        // Lowering the max to 3 pulls the 4 active NPCs down to it.
        assertEquals("[Phantom] Population max=3 -> active NPCs=3", reply("phantom population max 3"));
        // The target of 9 is clamped to the max of 3 set just before, so the reply reports
        // target=3 and combined=4.
        assertEquals("[Phantom] Population target=3 -> active NPCs=3 (combined=4)", reply("phantom population set 9"));
        // Raises the max first so that a min of 6 fits under it.
        host.run("phantom population max 10");
        assertEquals("[Phantom] Population min=6 -> active NPCs=6", reply("phantom population min 6"));
        // a max below the min does not win over it
        assertEquals("[Phantom] Population max=2 -> active NPCs=6", reply("phantom population max 2"));
        assertEquals(6, active());

        assertEquals("[Phantom] Automatic population: ON", reply("phantom population automatic on"));
        assertTrue(plugin().phantomConfig().popAutomatic());
        // With no on/off argument, the reply after ON is OFF.
        assertEquals("[Phantom] Automatic population: OFF", reply("phantom population automatic"));
        assertEquals("[Phantom] Synced physical NPCs=6 | combined=7", reply("phantom population sync"));
        // Reset only deactivates NPCs: the active count drops to 0 while all six stay stored, as
        // the next two asserts show.
        assertEquals("[Phantom] Population reset -> active NPCs=0", reply("phantom population reset"));
        assertEquals(0, active());
        assertEquals(6, plugin().population().getAllNpcs().size());
    }

    @Test
    void learnLearnallAndIntelligence() throws Exception {
        boot();
        host.run("phantom add Bob");
        host.run("phantom add Cat");
        // Cat is given no activity, so the collective pass below records WANDER for it.
        host.run("phantom activity Bob mine");
        PhantomNpc bob = npc("Bob");
        // One manual pass on a mining NPC gives a score of 1.000, stored under the key smp:mine.
        assertEquals("[Phantom] Bob reinforced MINE -> score=1.000", reply("phantom learn Bob"));
        assertEquals(1.0, bob.learnedScores().get("smp:mine"));
        assertTrue(bob.experiences().contains("OK MINE (manual learning pass)"));
        assertEquals("[Phantom] Ran collective learning pass across 2 NPCs.", reply("phantom learnall"));
        assertTrue(npc("Cat").experiences().contains("OK WANDER (collective learning pass)"));
        // The requested 15 is capped at 10, and the reply repeats the learned map.
        assertEquals("[Phantom] Bob intelligence=10/10 | learned={smp:mine=1.0}", reply("phantom intelligence Bob 15"));
        // The row is saved asynchronously, so the query is polled until the stored personality
        // JSON shows intelligence 10 and the scores match.
        await(() -> sql("SELECT learned_scores_json FROM npcs WHERE name = ? AND personality_json LIKE ?",
                "Bob", "%\"intelligence\":10%").equals(List.of("{\"smp:mine\":1.0}")));
    }

    @Test
    void teachKnowledgeForgetAndConfirmedResetLearning() throws Exception {
        boot();
        // The topic is stored lowercased as spawn, which is the form the later forget and query
        // use.
        assertEquals("[Phantom] Taught server knowledge 'Spawn'.", reply("phantom teach Spawn the spawn is at 0 0"));
        List<String> known = host.run("phantom knowledge");
        // Five entries means the new topic plus four that existed before it, which is why four
        // remain after spawn is forgotten.
        assertEquals("[Phantom] Knowledge entries (5) for server 'default-server':", known.get(0));
        assertTrue(known.contains(" - [server] spawn (0.90, uses=1): the spawn is at 0 0"));
        assertEquals(List.of("default-server"), sql("SELECT server_id FROM knowledge WHERE topic = ?", "spawn"));
        assertEquals("[Phantom] Forgot topic 'spawn'.", reply("phantom forget spawn"));
        // A second forget of the same topic reports it missing instead of succeeding.
        assertEquals("[Phantom] Topic not found: spawn", reply("phantom forget spawn"));

        // Without confirm only a prompt is sent, and the count that follows proves nothing was
        // deleted.
        assertTrue(reply("phantom resetlearning").startsWith("[Phantom] CONFIRM REQUIRED"));
        assertEquals(4, sql("SELECT topic FROM knowledge").size());
        host.run("phantom resetlearning confirm");
        // After confirmation only these two topics are left.
        assertEquals(List.of("chat_etiquette", "survival_basics"), sql("SELECT topic FROM knowledge ORDER BY topic"));
    }

    @Test
    void scanserverScanpluginsAndAdaptFollowTheInstalledPlugins() throws Exception {
        boot();
        assertEquals("[Phantom] Server scan: gamemode=SMP | worlds=[world, world_nether] | mechanics=[placeholders] | plugins=2",
                reply("phantom scanserver"));
        // Registers a third plugin at runtime so that the scan and adapt below see it.
        host.addPlugin(new JavaPlugin() { }, new PluginMeta("Towny", "0.1", "", List.of(), List.of()), null, Map.of());
        // Plugins are listed in name order, each with its version.
        assertEquals("[Phantom] Installed plugins (3): LCodePhantom 1.3.0, PlaceholderAPI 2.11-standin, Towny 0.1",
                reply("phantom scanplugins"));
        // Adapt takes the newly installed plugin as the gamemode, keeps the detected mechanics and
        // writes a gamemode knowledge row.
        assertEquals("[Phantom] Adapted NPCs to Towny ([placeholders]).", reply("phantom adapt"));
        assertEquals("Towny", plugin().knowledge().detectedGamemode());
        assertTrue(sql("SELECT content FROM knowledge WHERE topic = ?", "gamemode").get(0).startsWith("Detected gamemode: Towny"));
    }

    @Test
    void exportAndImportKnowledgeInTheDataFolder() throws Exception {
        boot();
        host.run("phantom teach portal the portal is north");
        // The ../ is dropped: the file lands inside the plug-in data folder, as the two path
        // checks show, and the reply names only k.json.
        assertEquals("[Phantom] Exported knowledge -> k.json", reply("phantom exportknowledge ../k.json"));
        Path file = dir.resolve("plugins/LCodePhantom/k.json");
        assertTrue(Files.readString(file).contains("the portal is north"));
        assertFalse(Files.exists(dir.resolve("plugins/k.json")));
        host.run("phantom forget portal");
        // Five entries come back because the file was written before the portal topic was
        // forgotten, so the import restores that topic.
        assertEquals("[Phantom] Imported 5 knowledge entries from k.json", reply("phantom importknowledge k.json"));
        assertEquals(List.of("the portal is north"), sql("SELECT content FROM knowledge WHERE topic = ?", "portal"));
    }
}
