/*
 * Helpers that boot the host in a test's folder and prepare settings before boot. config edits the
 * text of the bundled default config.yml with regexes instead of parsing it as YAML, so the rest
 * of the file stays as written, and saves the result where the plugin looks for its data folder.
 */
package com.valmedor.lcode.phantom;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.Host;

/** Starts the stand-in server with the plug-in from the class path, in a test's folder. */
final class Servers {
    private Servers() { }

    static Host start(Path dir, String... standIns) {
        Host host = new Host(dir);
        host.setEcho(false);
        return host.boot(List.of(), true, List.of(standIns));
    }

    /**
     * Writes the default config.yml into the plug-in's data folder with settings changed, each
     * given as "section.key", "value" (top-level keys without a section).
     */
    static void config(Path dir, String... pathsAndValues) throws IOException {
        String yml;
        try (InputStream in = Servers.class.getResourceAsStream("/config.yml")) {
            yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments come in key/value pairs; an odd count throws an index exception when the value
        // at i + 1 is read.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            String path = pathsAndValues[i];
            int dot = path.indexOf('.');
            // For "chat.greet-joining-players", head matches the "chat:" line, then lazily any
            // lines, then a two-space indent, so the key found is the first such indented one
            // after that section header; for a top-level key dot is -1, head is empty and
            // substring(0) keeps the whole path.
            String head = dot < 0 ? "" : path.substring(0, dot) + ":\\n(?:.*\\n)*?  ";
            // (?m) lets ^ and $ match at line ends, the key is quoted literally, and everything
            // after its colon up to the end of that line is replaced.
            Matcher m = Pattern.compile("(?m)^(" + head + ")" + Pattern.quote(path.substring(dot + 1)) + ":.*$").matcher(yml);
            if (!m.find()) throw new IllegalArgumentException("No setting " + path);
            // Group 1 writes the section header and any skipped lines back unchanged, so only the
            // matched key line is rewritten.
            yml = yml.substring(0, m.start()) + m.group(1) + path.substring(dot + 1) + ": " + pathsAndValues[i + 1]
                    + yml.substring(m.end());
        }
        Path folder = dir.resolve("plugins").resolve("LCodePhantom");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("config.yml"), yml);
    }
}
