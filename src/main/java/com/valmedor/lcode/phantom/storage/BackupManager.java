/*
 * Manages zip snapshots of the plugin data directory in its backups subfolder. createBackup
 * archives the database, the config and the top-level .txt files of the memories folder, then
 * prunes old archives. listBackups and pruning both sort archive names in descending order, which
 * for the UTC timestamp names means newest first. restoreBackup extracts a chosen archive back
 * into the data directory, replacing existing files.
 */
package com.valmedor.lcode.phantom.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class BackupManager {

    /**
     * The stamp is fixed-width UTC, so lexical order of the file names equals chronological order;
     * two backups made in the same second get the same name, and the later one overwrites the
     * earlier.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final Path dataDir;
    private final Path backupDir;

    public BackupManager(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.backupDir = dataDir.resolve("backups");
        Files.createDirectories(backupDir);
    }

    public Path createBackup(int maxKeep) throws IOException {
        String id = "phantom-backup-" + FMT.format(Instant.now()) + ".zip";
        Path zipPath = backupDir.resolve(id);
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            addIfExists(zos, dataDir.resolve("phantom.db"), "phantom.db");
            addIfExists(zos, dataDir.resolve("config.yml"), "config.yml");
            Path memDir = dataDir.resolve("memories");
            if (Files.isDirectory(memDir)) {
                try (Stream<Path> stream = Files.list(memDir)) {
                    for (Path f : stream.filter(Files::isRegularFile).toList()) {
                        if (f.getFileName().toString().endsWith(".txt")) {
                            addIfExists(zos, f, "memories/" + f.getFileName());
                        }
                    }
                }
            }
        }
        // Pruning runs after the new archive is closed, so that archive counts toward maxKeep;
        // with maxKeep 0 even the archive just written is deleted.
        pruneOldBackups(maxKeep);
        return zipPath;
    }

    public List<String> listBackups() throws IOException {
        try (Stream<Path> s = Files.list(backupDir)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted(Comparator.comparing(Path::getFileName).reversed())
                    .map(p -> p.getFileName().toString())
                    .toList();
        }
    }

    public boolean restoreBackup(String fileName) throws IOException {
        // getFileName drops any directory components of the argument, so only a file directly in
        // backupDir can be opened; "../x.zip" resolves to backupDir/x.zip.
        Path safe = backupDir.resolve(Path.of(fileName).getFileName());
        if (!Files.isRegularFile(safe)) {
            return false;
        }
        try (var zis = new ZipInputStream(Files.newInputStream(safe))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entries whose normalized path lands outside dataDir, such as "../other", are
                // skipped instead of aborting the restore.
                Path dest = dataDir.resolve(entry.getName()).normalize();
                if (!dest.startsWith(dataDir)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
        return true;
    }

    private void addIfExists(ZipOutputStream zos, Path src, String entryName) throws IOException {
        // Missing or non-regular sources are skipped, so an archive holds only the files present
        // at backup time.
        if (!Files.isRegularFile(src)) {
            return;
        }
        zos.putNextEntry(new ZipEntry(entryName));
        Files.copy(src, zos);
        zos.closeEntry();
    }

    private void pruneOldBackups(int maxKeep) throws IOException {
        try (Stream<Path> s = Files.list(backupDir)) {
            List<Path> files = s.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted(Comparator.comparing(Path::getFileName).reversed())
                    .toList();
            // The list is newest first, so indices from maxKeep onward are the older archives;
            // with 7 archives and maxKeep 5, the two oldest are removed.
            for (int i = maxKeep; i < files.size(); i++) {
                Files.deleteIfExists(files.get(i));
            }
        }
    }
}
