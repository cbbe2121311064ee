/*
 * Exercises the plug-in's timed loops on a running server: NPC movement and the behavior throttle,
 * tab-list latency updates, automatic population with churn, and unprompted chat. Each test writes
 * its settings, starts the server and ticks 41 to get past the restore. It then advances time in
 * fixed tick steps and reads plugin state, console lines or packets sent to a joined player.
 * Outcomes that depend on chance are retried in bounded loops, and the odds of every try failing
 * are stated beside each loop.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.time.Duration;
import java.util.EnumSet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import org.junit.jupiter.api.Test;

/** The scheduled loops. */
class LoopsTest extends ServerCase {

    /**
     * Writes the settings before starting so the plug-in reads them at boot, and returns the
     * plug-in instance for direct state checks.
     */
    private LCodePhantomPlugin start(String... settings) throws Exception {
        Servers.config(dir, settings);
        host = Servers.start(dir);
        host.tick(41);
        return plugin();
    }

    @Test
    void wanderingNpcMovesAndBehaviorThrottlesWhenTicksRunLong() throws Exception {
        LCodePhantomPlugin plugin = start("behavior.tick-interval", "1");
        host.run("phantom add Bob");
        host.join("Steve");
        host.tick(12);
        PhantomNpc bob = plugin.population().getNpc("Bob").orElseThrow();
        // The position is captured after 12 ticks so that the wait below detects any later move on
        // either axis.
        double x = bob.x();
        double z = bob.z();
        assertTrue(host.tickUntil(() -> bob.x() != x || bob.z() != z, Duration.ofSeconds(10)));
        // The move reaches the joined player as a teleport packet.
        assertTrue(host.packets("Steve").stream().anyMatch(p -> p instanceof ClientboundTeleportEntityPacket));
        assertFalse(plugin.behavior().isThrottled());

        // A threshold of -1 is below any measured tick time, so once the config is reloaded the
        // very next tick counts as running long.
        Servers.config(dir, "behavior.tick-interval", "1", "behavior.mspt-throttle-threshold", "-1");
        host.run("phantom reload");
        host.tick(1);
        assertTrue(plugin.behavior().isThrottled());
    }

    @Test
    void dynamicPingUpdatesTabLatency() throws Exception {
        // An interval this large keeps behavior steps from running during the test, so only the
        // ping loop changes what is sent.
        LCodePhantomPlugin plugin = start("behavior.tick-interval", "1000000");
        host.run("phantom addrandom 5");
        host.join("Steve");
        assertTrue(host.tickUntil(() -> host.packets("Steve").stream().anyMatch(p -> p instanceof ClientboundPlayerInfoUpdatePacket i
                && i.actions().equals(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY))), Duration.ofSeconds(10)));
        // Takes the first single-action info update and its first entry, which names the NPC by
        // profile id.
        ClientboundPlayerInfoUpdatePacket.Entry e = host.packets("Steve").stream()
                .filter(p -> p instanceof ClientboundPlayerInfoUpdatePacket i && i.actions().size() == 1)
                .map(p -> ((ClientboundPlayerInfoUpdatePacket) p).entries().get(0)).findFirst().orElseThrow();
        PhantomNpc npc = plugin.population().getNpc(e.profileId()).orElseThrow();
        // The packet must carry exactly the latency that the NPC holds.
        assertEquals(npc.latencyMs(), e.latency());
        assertTrue(e.latency() != 48 && Math.abs(e.latency() - 48) <= 5, "one step of at most 5 ms from 48");
    }

    @Test
    void automaticPopulationMovesWithinBoundsAndChurnSwapsNpcs() throws Exception {
        // An interval of 10 s is 200 ticks, and a min and max of 2 fix the first target.
        LCodePhantomPlugin plugin = start("behavior.tick-interval", "1000000", "population.automatic", "true",
                "population.auto-interval-seconds", "10", "population.min", "2", "population.max", "2");
        // 41 + 158 = 199 ticks, so the first automatic step has not run yet.
        host.tick(158);
        assertEquals(0, plugin.population().getActiveNpcCount());
        // The 200th tick runs that step.
        host.tick(1);
        assertEquals(2, plugin.population().getActiveNpcCount(), "raised to the minimum at tick 200");
        // Churn runs each minute at a 30% chance: 40 minutes all pass without it once in 1.5 million runs.
        for (int i = 0; i < 40 && !logged("\\[NPC] left the game"); i++) host.tick(1200);
        assertTrue(logged("\\[NPC] left the game"));
        assertEquals(2, plugin.population().getActiveNpcCount());
        assertEquals(3, plugin.population().getAllNpcs().size(), "a new NPC joins when none is dormant");

        // Raising the max lets the automatic steps grow past 2.
        host.run("phantom population max 4");
        // From 2, each 10 s step goes up at a third: 60 steps all stay at 2 once in 30 billion runs.
        for (int i = 0; i < 60 && plugin.population().getActiveNpcCount() == 2; i++) {
            // 200 ticks is one 10 s automatic step, and each step's result is checked against the
            // min of 2 and the max of 4.
            host.tick(200);
            int n = plugin.population().getActiveNpcCount();
            assertTrue(n >= 2 && n <= 4, "within min and max: " + n);
        }
        assertTrue(plugin.population().getActiveNpcCount() > 2, "grows above the target its last step set");
    }

    @Test
    void npcsStartChattingOnTheirOwn() throws Exception {
        start("behavior.tick-interval", "1000000", "chat.autonomous-chat-interval-seconds", "15");
        host.run("phantom add Bob");
        // 41 + 258 = 299 ticks, one short of the 300-tick (15 s) chat interval, so nothing has
        // been said yet.
        host.tick(258);
        assertFalse(logged("\\[NPC] <Bob> .+"));
        // Each try speaks at Bob's chattiness (at least 0.2): 60 tries all stay silent once in a million runs.
        for (int i = 0; i < 60 && !logged("\\[NPC] <Bob> .+"); i++) host.tick(300);
        assertTrue(logged("\\[NPC] <Bob> .+"));
    }
}
