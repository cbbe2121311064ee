/*
 * Tests BackupManager on a temporary data folder. createBackup zips the data files into backups
 * and prunes older archives down to a count. restoreBackup unpacks an archive by name but writes
 * no entry whose path leaves the data folder.
 */
package com.valmedor.lcode.phantom.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupManagerTest {

    @TempDir
    Path dir;

    @Test
    void backupArchivesDataAndKeepsTheNewestOnly() throws Exception {
        BackupManager backups = new BackupManager(dir);
        Files.writeString(dir.resolve("config.yml"), "debug: true");
        Files.createDirectories(dir.resolve("memories"));
        Files.writeString(dir.resolve("memories/Bob.txt"), "memory");
        Files.writeString(dir.resolve("memories/Bob.txt.bak"), "old memory");
        for (String day : List.of("20200101", "20200102", "20200103")) {
            // Writing straight into backups works because constructing BackupManager has already
            // created that folder. These empty files act as three older archives, dated by their
            // names.
            Files.writeString(dir.resolve("backups/phantom-backup-" + day + "-000000.zip"), "");
        }
        // Keeping 2 deletes the two oldest of the four archives, which leaves the new one and the
        // 20200103 one, listed newest first.
        Path zip = backups.createBackup(2);
        assertEquals(List.of(zip.getFileName().toString(), "phantom-backup-20200103-000000.zip"), backups.listBackups());
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // Only config.yml and memories/Bob.txt are archived; the .bak copy and the backups
            // folder itself are left out.
            assertEquals(List.of("config.yml", "memories/Bob.txt"), z.stream().map(ZipEntry::getName).toList());
        }
    }

    @Test
    void restoreWritesEntriesButSkipsOnesEscapingTheDataFolder() throws Exception {
        Path data = dir.resolve("data");
        // The data folder does not exist yet. The next line's stream into data/backups works
        // because the constructor creates it.
        BackupManager backups = new BackupManager(data);
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(data.resolve("backups/x.zip")))) {
            for (String name : List.of("../evil.txt", "memories/Bob.txt")) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.getBytes());
                zos.closeEntry();
            }
        }
        // A missing archive gives false. "../x.zip" succeeds even though data/x.zip does not
        // exist, so only the file name x.zip inside backups is used.
        assertFalse(backups.restoreBackup("missing.zip"));
        assertTrue(backups.restoreBackup("../x.zip"));
        // The ../evil.txt entry is skipped without failing the restore, and the other entry is
        // written with its own name as content.
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        assertEquals("memories/Bob.txt", Files.readString(data.resolve("memories/Bob.txt")));
    }
}
