/*
 * Persists each NPC's memory as a readable text file under the memories folder and recovers it
 * after damage. save renders the NPC with serialize, writes a .tmp sibling and atomically moves it
 * over the main file, first copying a still-valid main file to a .bak sibling. readWithRecovery
 * prefers the main file, then the .bak, and otherwise regenerates the file from the in-memory NPC.
 * The file-touching methods synchronize on the store instance, so within one store saves, reads
 * and deletes never interleave.
 */
package com.valmedor.lcode.phantom.storage;

import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;

/** Atomic TXT persistence with validation, .tmp writes, and .bak recovery. */
public final class MemoryFileStore {

    /**
     * A file counts as valid only if it contains these markers, so changing either string makes
     * existing files read as invalid.
     */
    private static final String HEADER_MARKER = "=== LCODE PHANTOM NPC MEMORY v1 ===";
    private static final String FOOTER_MARKER = "=== END LCODE PHANTOM MEMORY ===";

    private final Path memoryDir;

    public MemoryFileStore(Path dataDir) throws IOException {
        this.memoryDir = dataDir.resolve("memories");
        Files.createDirectories(memoryDir);
    }

    public Path memoryDir() {
        return memoryDir;
    }

    public Path fileFor(PhantomNpc npc) {
        // Each character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "Mr.Bob" gives Mr_Bob_<uuid>.txt; the UUID suffix keeps NPCs whose cleaned names collide
        // in separate files.
        String safeName = npc.name().replaceAll("[^A-Za-z0-9_\\-]", "_");
        return memoryDir.resolve(safeName + "_" + npc.uuid() + ".txt");
    }

    public Path backupFor(Path mainFile) {
        return mainFile.resolveSibling(mainFile.getFileName().toString() + ".bak");
    }

    public synchronized void save(PhantomNpc npc) throws IOException {
        Path target = fileFor(npc);
        Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
        Path bak = backupFor(target);

        String content = serialize(npc);
        // SYNC forces the data to storage on each write, so the later move never publishes a
        // partly written file.
        Files.writeString(tmp, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);

        // Only a valid main file is copied to .bak, so a damaged main file never overwrites a good
        // backup.
        if (Files.exists(target) && isValidMemoryText(Files.readString(target, StandardCharsets.UTF_8))) {
            Files.copy(target, bak, StandardCopyOption.REPLACE_EXISTING);
        }
        // With ATOMIC_MOVE the replacement is all-or-nothing; a file system that cannot do it
        // throws AtomicMoveNotSupportedException, and the .tmp stays behind.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public synchronized String readWithRecovery(PhantomNpc npc) throws IOException {
        Path target = fileFor(npc);
        Path bak = backupFor(target);

        if (Files.exists(target)) {
            String text = Files.readString(target, StandardCharsets.UTF_8);
            if (isValidMemoryText(text)) {
                return text;
            }
        }
        if (Files.exists(bak)) {
            String bakText = Files.readString(bak, StandardCharsets.UTF_8);
            if (isValidMemoryText(bakText)) {
                // The good backup is written back over the main file, so the next read succeeds
                // directly.
                Files.copy(bak, target, StandardCopyOption.REPLACE_EXISTING);
                return bakText;
            }
        }
        // If neither copy is valid, save regenerates the file from the in-memory NPC, re-entering
        // the same monitor, and the fresh file is returned in place of the earlier file content.
        save(npc);
        return Files.readString(target, StandardCharsets.UTF_8);
    }

    public synchronized void deleteFiles(PhantomNpc npc) throws IOException {
        Path target = fileFor(npc);
        Files.deleteIfExists(target);
        Files.deleteIfExists(backupFor(target));
        Files.deleteIfExists(target.resolveSibling(target.getFileName().toString() + ".tmp"));
    }

    /**
     * This is a substring check only: marker order, section content and the UUID value are not
     * inspected, and null gives false.
     */
    public static boolean isValidMemoryText(String text) {
        return text != null
                && text.contains(HEADER_MARKER)
                && text.contains(FOOTER_MARKER)
                && text.contains("UUID:");
    }

    public static String serialize(PhantomNpc npc) {
        NpcPersonality p = npc.personality();
        StringBuilder sb = new StringBuilder(1024);
        sb.append(HEADER_MARKER).append('\n');
        // The timestamp makes every serialization differ, even for an unchanged NPC.
        sb.append("Updated: ").append(Instant.now()).append('\n');
        sb.append('\n');
        sb.append("[IDENTITY]").append('\n');
        sb.append("UUID: ").append(npc.uuid()).append('\n');
        sb.append("Username: ").append(npc.name()).append('\n');
        sb.append("Created: ").append(npc.createdAt()).append('\n');
        sb.append("Skin: ").append(npc.skinName()).append('\n');
        sb.append("World: ").append(npc.worldName())
                .append(String.format(Locale.ROOT, " (%.2f, %.2f, %.2f)", npc.x(), npc.y(), npc.z()))
                .append('\n');
        sb.append("Stats: hp=").append(npc.health())
                .append(" hunger=").append(npc.hunger())
                .append(" xp=").append(npc.xpLevel())
                .append(" ping=").append(npc.latencyMs()).append("ms\n");
        sb.append("Activity: ").append(npc.activity())
                .append(" schedule=").append(npc.scheduleRule())
                .append('\n');
        sb.append('\n');

        sb.append("[PERSONALITY]").append('\n');
        sb.append("Archetype: ").append(p.archetype()).append('\n');
        sb.append("Intelligence: ").append(p.intelligence()).append("/10\n");
        sb.append("Style: ").append(p.style()).append('\n');
        sb.append("Traits: ").append(String.join(", ", p.traits())).append('\n');
        sb.append("Interests: ").append(String.join(", ", p.interests())).append('\n');
        sb.append("Vocabulary/Slang: ").append(String.join(", ", p.slangWords())).append('\n');
        sb.append('\n');

        sb.append("[RELATIONSHIPS]").append('\n');
        if (npc.relationships().isEmpty()) {
            sb.append("(none yet)\n");
        } else {
            npc.relationships().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> sb.append("- ").append(e.getKey())
                            .append(": ").append(e.getValue()).append('\n'));
        }
        sb.append('\n');

        sb.append("[OBJECTIVES]").append('\n');
        // Empty objectives leave the header with no lines, unlike the other list sections, which
        // print a placeholder.
        for (String o : npc.objectives()) {
            sb.append("- ").append(o).append('\n');
        }
        sb.append('\n');

        sb.append("[LEARNED BEHAVIORS & SCORES]").append('\n');
        if (npc.learnedScores().isEmpty()) {
            sb.append("(baseline)\n");
        } else {
            npc.learnedScores().entrySet().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .forEach(e -> sb.append(String.format(Locale.ROOT, "- %s: %.3f%n", e.getKey(), e.getValue())));
        }
        sb.append('\n');

        sb.append("[EXPERIENCES]").append('\n');
        if (npc.experiences().isEmpty()) {
            sb.append("(none recorded yet)\n");
        } else {
            for (String ex : npc.experiences()) {
                sb.append("- ").append(ex).append('\n');
            }
        }
        sb.append('\n');

        sb.append("[CONVERSATIONS]").append('\n');
        if (npc.conversations().isEmpty()) {
            sb.append("(none yet)\n");
        } else {
            for (String c : npc.conversations()) {
                // Conversation entries are written as given, without the "- " prefix.
                sb.append(c).append('\n');
            }
        }
        sb.append('\n');
        sb.append(FOOTER_MARKER).append('\n');
        return sb.toString();
    }
}
