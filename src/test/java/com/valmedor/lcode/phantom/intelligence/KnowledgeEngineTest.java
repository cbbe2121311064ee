/*
 * Tests KnowledgeEngine against a real SqliteStore in a temporary folder. Recorded activity
 * outcomes become moving scores that chooseBestActivity weighs, with an NPC's own learned scores
 * ahead of server-wide ones and hunger ahead of both. Taught knowledge is ranked for prompt
 * context and carried through a JSON export into a second database. Each test opens its own
 * database file, so no state passes between them.
 */
package com.valmedor.lcode.phantom.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.valmedor.lcode.phantom.storage.SqliteStore;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnowledgeEngineTest {

    @TempDir
    Path dir;

    /**
     * Each call gives a new NPC with a random UUID and no experiences yet, so a and b below start
     * apart.
     */
    private static PhantomNpc npc() {
        return new PhantomNpc(UUID.randomUUID(), "Bob", Instant.now(), "world", 0, 64, 0, 0, 0,
                new NpcPersonality("miner", 5, 0, 0, 0.5, "casual", List.of(), List.of(), List.of()));
    }

    @Test
    void outcomesMoveAveragesThatSteerTheBestActivity() throws Exception {
        try (SqliteStore store = new SqliteStore(dir.resolve("k.db"))) {
            KnowledgeEngine engine = new KnowledgeEngine(new PhantomConfig(), store);
            PhantomNpc a = npc();
            // Each call returns the updated FARM score. The first success gives 1.0, and each
            // failure then moves it a quarter of the way toward 0: 1.0 to 0.75 to 0.5625.
            assertEquals(1.0, engine.recordOutcome(a, NpcActivity.FARM, true, "wheat"));
            assertEquals(0.75, engine.recordOutcome(a, NpcActivity.FARM, false, "trampled"));
            assertEquals(0.5625, engine.recordOutcome(a, NpcActivity.FARM, false, "trampled"));
            // Every outcome is also logged on the NPC, oldest first, as OK or FAIL, the activity
            // and the detail in brackets.
            assertEquals(List.of("OK FARM (wheat)", "FAIL FARM (trampled)", "FAIL FARM (trampled)"), a.experiences());
            // Seed 4 draws 0.73 first, past the 25% exploration roll; its noise alone would pick WANDER.
            a.learnedScores().put("smp:fish", 1.0);
            // A fresh Random(4) on every call gives each choice the same roll and noise, so only
            // scores and hunger differ between calls. Here FISH at 1.0 beats FARM at 0.5625.
            assertEquals(NpcActivity.FISH, engine.chooseBestActivity(a, new Random(4)));
            // An NPC with no score of its own uses the server-wide one (farm: 1, 0.85, 0.7225).
            PhantomNpc b = npc();
            assertEquals(NpcActivity.FARM, engine.chooseBestActivity(b, new Random(4)));
            // Own scores replace the server-wide ones, so FARM at 0.0 and COMBAT at 0.9 make
            // COMBAT the pick.
            b.learnedScores().put("smp:farm", 0.0);
            b.learnedScores().put("smp:combat", 0.9);
            assertEquals(NpcActivity.COMBAT, engine.chooseBestActivity(b, new Random(4)));
            b.setHunger(8);
            // With hunger raised to 8, EAT wins although COMBAT still holds 0.9.
            assertEquals(NpcActivity.EAT, engine.chooseBestActivity(b, new Random(4)));
        }
    }

    @Test
    void contextRanksByKeywordHitsThenScoreAndSurvivesExportImport() throws Exception {
        Path file = dir.resolve("knowledge.json");
        try (SqliteStore store = new SqliteStore(dir.resolve("a.db"))) {
            KnowledgeEngine engine = new KnowledgeEngine(new PhantomConfig(), store);
            engine.teach("server", "Nether_Portal", "Build a portal of obsidian", 0.2);
            // The topic comes back lower-cased, and each row is rendered as [topic] text. A limit
            // of 1 returns only the top-ranked row.
            assertEquals("[nether_portal] Build a portal of obsidian", engine.retrieveContext("obsidian portal?", 1));
            // No hits: all rows, by stored score.
            String all = engine.retrieveContext("zz", 5);
            // Three rows mean the engine also holds two seeded general rows. The taught row, at
            // 0.2, comes last, so both seeded rows rank at least as high.
            assertTrue(all.split(" \\| ").length == 3 && all.endsWith(" | [nether_portal] Build a portal of obsidian"), all);
            // A blank query gives an empty string rather than the unfiltered list that "zz" got.
            assertEquals("", engine.retrieveContext(" ", 5));
            // The file is written while the first store is still open, and the second block reads
            // it into a new database.
            engine.exportKnowledge(file);
        }
        try (SqliteStore store = new SqliteStore(dir.resolve("b.db"))) {
            KnowledgeEngine engine = new KnowledgeEngine(new PhantomConfig(), store);
            // The count covers all three exported rows, the seeded general ones included.
            assertEquals(3, engine.importKnowledge(file));
            List<SqliteStore.KnowledgeRow> rows = engine.allKnowledge();
            assertEquals(3, rows.size());
            // The server row gets the id default-server, which the engine supplies since teach
            // took none, and keeps its score of 0.2 with one use.
            assertTrue(rows.contains(new SqliteStore.KnowledgeRow("server", "default-server", "nether_portal",
                    "Build a portal of obsidian", 0.2, 1)));
            // The seeded general rows were updated by the import, not added again.
            assertTrue(rows.stream().filter(r -> r.scope().equals("general")).allMatch(r -> r.uses() == 2));
        }
    }
}
