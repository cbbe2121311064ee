/*
 * Shared helpers for the /phantom command tests: booting a server with its settings written first,
 * reading the first console reply, looking up NPCs, polling until asynchronous work lands, and
 * querying phantom.db directly. host and dir come from ServerCase. boot must run before the other
 * helpers, because they all use host.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The /phantom tests: a server started with settings, and what they read back. */
abstract class CommandTestBase extends ServerCase {

    /** Starts with the settings given ("section.key", "value", ...) and ticks past the restore. */
    void boot(String... settings) throws Exception {
        // Settings are written before the start so the plug-in reads them at boot; with none
        // given, the config is left as it is.
        if (settings.length > 0) Servers.config(dir, settings);
        host = Servers.start(dir);
        host.tick(41);
    }

    /** The first line the console was sent for a console line. */
    String reply(String line) {
        // Throws if the command sent nothing, since get(0) needs at least one line.
        return host.run(line).get(0);
    }

    PhantomNpc npc(String name) {
        // Returns null rather than an empty Optional so that asserts can use the NPC directly.
        return plugin().population().getNpc(name).orElse(null);
    }

    /** Ticks until the condition holds (saves run on the plug-in's IO thread). */
    void await(BooleanSupplier condition) {
        assertTrue(host.tickUntil(condition, Duration.ofSeconds(10)));
    }

    /** The first column of a query on phantom.db, each row as text. */
    List<String> sql(String query, Object... params) {
        List<String> rows = new ArrayList<>();
        // Opens a new connection for every query, so each read sees whatever the plug-in has
        // committed by then.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/LCodePhantom/phantom.db"));
             PreparedStatement ps = c.prepareStatement(query)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(rs.getString(1));
            }
        } catch (Exception e) {
            // Any SQL or driver failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        return rows;
    }
}
