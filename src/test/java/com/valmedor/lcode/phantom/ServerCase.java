/*
 * Base class that gives each test its own temporary folder and a host field, and stops whatever
 * host the test started once the test ends. The logged helper scans every console line with find,
 * so a pattern matches anywhere within a line.
 */
package com.valmedor.lcode.phantom;

import java.nio.file.Path;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** A test on a stand-in server in its own folder, stopped after the test even when it fails. */
abstract class ServerCase {

    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void stopServer() {
        // host stays null when a test fails before it starts a server, so there is nothing to
        // stop.
        if (host != null) host.stop();
    }

    LCodePhantomPlugin plugin() { return (LCodePhantomPlugin) host.plugin("LCodePhantom"); }

    /** Whether some console line contains a match of the pattern. */
    boolean logged(String regex) {
        Pattern p = Pattern.compile(regex);
        return host.output().stream().anyMatch(l -> p.matcher(l).find());
    }
}
