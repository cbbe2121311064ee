/*
 * Tests how MemoryFileStore keeps an NPC memory file readable. Each save copies the previous main
 * file to a .bak file. readWithRecovery falls back to that backup and then to text rebuilt from
 * the NPC, and it writes whichever text it returns back as the main file.
 */
package com.valmedor.lcode.phantom.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryFileStoreTest {

    @TempDir
    Path dir;

    @Test
    void damagedFileIsRecoveredFromBakOrRegenerated() throws Exception {
        MemoryFileStore store = new MemoryFileStore(dir);
        PhantomNpc npc = new PhantomNpc(UUID.randomUUID(), "Bob.Jr", Instant.now(), "world", 0, 64, 0, 0, 0,
                new NpcPersonality("miner", 5, 0, 0, 0.5, "casual", List.of(), List.of(), List.of()));
        Path main = store.fileFor(npc);
        Path bak = store.backupFor(main);
        // The dot in Bob.Jr becomes an underscore, and the UUID keeps apart names that clean to
        // the same text.
        assertEquals("Bob_Jr_" + npc.uuid() + ".txt", main.getFileName().toString());
        store.save(npc);
        npc.conversations().add("Steve: first words");
        store.save(npc);
        // After two saves the backup holds a valid earlier text, kept as the reference for the
        // checks below.
        String good = Files.readString(bak);
        // A damaged main file is not copied over the good backup on the next save.
        Files.writeString(main, "cut off");
        store.save(npc);
        Files.writeString(main, "cut off");
        assertEquals(good, Files.readString(bak));

        // A damaged main file with a good backup yields the backup's text and restores it to the
        // main path.
        assertEquals(good, store.readWithRecovery(npc));
        assertEquals(good, Files.readString(main));

        Files.writeString(main, "cut off");
        Files.writeString(bak, "also cut off");
        String fresh = store.readWithRecovery(npc);
        // With both files damaged, the text is rebuilt from the NPC in memory, which is why it
        // holds the conversation added after the first save.
        assertTrue(MemoryFileStore.isValidMemoryText(fresh) && fresh.contains("Steve: first words"), fresh);
        assertEquals(fresh, Files.readString(main));
    }
}
