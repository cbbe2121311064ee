/*
 * Tests SqliteStore. An NPC saved, changed and saved again must come back identical after the
 * database is reopened. Knowledge rows are upserted by scope, server and topic, ignoring topic
 * case. A query for one server returns that server's rows together with the general ones.
 */
package com.valmedor.lcode.phantom.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteStoreTest {

    @TempDir
    Path dir;

    /**
     * Lists every NPC and personality value so that one assertEquals compares them all. List.of
     * throws NullPointerException on a null element, so this works only once skin data has been
     * set.
     */
    private static List<Object> fields(PhantomNpc n) {
        NpcPersonality p = n.personality();
        return List.of(n.uuid(), n.name(), n.createdAt(), n.skinName(), n.skinValue(), n.skinSignature(), n.worldName(),
                n.x(), n.y(), n.z(), n.yaw(), n.pitch(), n.health(), n.hunger(), n.xpLevel(), n.latencyMs(),
                n.isSpawned(), n.isAiEnabled(), n.activity(), n.scheduleRule(), p.archetype(), p.intelligence(),
                p.sarcasm(), p.typoRate(), p.chattiness(), p.style(), p.traits(), p.interests(), p.slangWords(),
                n.virtualInventory(), n.relationships(), n.objectives(), n.conversations(), n.experiences(),
                n.learnedScores());
    }

    @Test
    void everyNpcFieldSurvivesSaveUpdateAndReopen() throws Exception {
        // Fractional and negative coordinates and angles catch a column that rounds a value or
        // drops its sign.
        PhantomNpc npc = new PhantomNpc(UUID.randomUUID(), "Bob", Instant.parse("2024-05-01T10:00:00Z"), "world_nether",
                1.5, 70.25, -3.75, 12.5f, -8.5f, new NpcPersonality("miner", 7, 0.3, 0.1, 0.6, "dry",
                        List.of("calm"), List.of("caves"), List.of("ngl")));
        try (SqliteStore store = new SqliteStore(dir.resolve("phantom.db"))) {
            // The first save inserts. The second save, after the changes, must update that row, as
            // the single loaded NPC below proves.
            store.saveNpc(npc);
            npc.setName("Bobby");
            npc.setSkinData("Notch", "tex", "sig");
            npc.setHealth(13.5);
            npc.setHunger(9);
            npc.setXpLevel(12);
            npc.setLatencyMs(77);
            npc.setSpawned(true);
            npc.setAiEnabled(false);
            npc.setActivity(NpcActivity.FISH);
            npc.setScheduleRule("night");
            npc.virtualInventory().remove("BREAD");
            npc.virtualInventory().put("COD", 3);
            npc.relationships().put("Steve", -4);
            // set(0, ...) throws on an empty list, so a new NPC must start with at least one
            // objective.
            npc.objectives().set(0, "find diamonds");
            npc.conversations().add("Steve: hi");
            npc.experiences().add("OK MINE (iron)");
            npc.learnedScores().put("smp:mine", 0.75);
            store.saveNpc(npc);
        }
        // A second store on the same file makes the check see only what the first store wrote to
        // disk.
        try (SqliteStore store = new SqliteStore(dir.resolve("phantom.db"))) {
            List<PhantomNpc> loaded = store.loadAllNpcs();
            assertEquals(1, loaded.size());
            assertEquals(fields(npc), fields(loaded.get(0)));
        }
    }

    @Test
    void knowledgeUpsertBlendsScoresAndMergesTopicCase() throws Exception {
        try (SqliteStore store = new SqliteStore(dir.resolve("phantom.db"))) {
            store.upsertKnowledge("server", "s1", "Tips", "old", -2.0);
            // With the same scope and server, Tips and tips merge into one row. The text is
            // replaced by new, the topic is kept as tips, the scores -2.0 and 1.0 blend into 0.3,
            // and uses become 2.
            store.upsertKnowledge("server", "s1", "tips", "new", 1.0);
            store.upsertKnowledge("server", "s2", "tips", "other server", 0.9);
            store.upsertKnowledge("general", "*", "basics", "eat", 0.8);
            // The s2 row is left out, the general row with server * is included, and the expected
            // list has the general row first.
            List<SqliteStore.KnowledgeRow> rows = store.queryKnowledge("s1");
            assertEquals(List.of(new SqliteStore.KnowledgeRow("general", "*", "basics", "eat", 0.8, 1),
                    new SqliteStore.KnowledgeRow("server", "s1", "tips", "new", 0.3, 2)), rows);
        }
    }
}
