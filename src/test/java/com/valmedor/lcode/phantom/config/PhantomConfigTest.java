/*
 * Loads out-of-range YAML into PhantomConfig and checks every getter afterwards, showing which
 * values are floored, clamped or fixed against another field.
 */
package com.valmedor.lcode.phantom.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class PhantomConfigTest {

    @Test
    void loadRaisesFloorsClampsChancesAndKeepsTargetAboveMax() {
        PhantomConfig c = new PhantomConfig();
        c.load(FileConfiguration.load(new ByteArrayInputStream("""
                security: {confirmation-window-seconds: 0}
                groq: {timeout-ms: 500, max-requests-per-minute: 0, max-queue-size: -3, max-concurrent: 0}
                population: {target: 500, min: -4, max: 0, auto-interval-seconds: 1}
                behavior: {tick-interval: 0, max-active-behavior-per-tick: 0, tps-throttle-threshold: -1.5}
                chat: {min-reply-delay-ticks: 200, max-reply-delay-ticks: 110, autonomous-chat-interval-seconds: 1,
                       npc-to-npc-chance: 1.5, player-reply-chance: -0.2}
                storage: {autosave-interval-seconds: 1, max-backups: 0, memory-retention-messages: 5,
                          memory-retention-experiences: 5}
                """.getBytes(StandardCharsets.UTF_8))));
        assertEquals(5, c.confirmationWindowSeconds());
        // 500 ms is raised to a floor of 2,000.
        assertEquals(2000, c.groqTimeoutMs());
        assertEquals(1, c.groqMaxRpm());
        // A queue size of -3 becomes 4.
        assertEquals(4, c.groqMaxQueue());
        assertEquals(1, c.groqMaxConcurrent());
        // A target of 500 stays as given, even though max is raised only to 1.
        assertEquals(500, c.popTarget());
        assertEquals(0, c.popMin());
        assertEquals(1, c.popMax());
        // Raised to 10 seconds.
        assertEquals(10, c.autoIntervalSeconds());
        assertEquals(1, c.tickInterval());
        assertEquals(1, c.maxActiveBehaviorPerTick());
        // The TPS threshold has no floor, so -1.5 is kept.
        assertEquals(-1.5, c.tpsThrottleThreshold());
        assertEquals(200, c.minReplyDelayTicks());
        // A max reply delay below the min becomes min + 1, so 110 with a min of 200 gives 201.
        assertEquals(201, c.maxReplyDelayTicks());
        assertEquals(15, c.autonomousChatIntervalSeconds());
        // Chances are clamped into [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        assertEquals(1.0, c.npcToNpcChance());
        assertEquals(0.0, c.playerReplyChance());
        assertEquals(15, c.autosaveIntervalSeconds());
        assertEquals(1, c.maxBackups());
        // Retention counts of 5 are raised to 20.
        assertEquals(20, c.retentionMessages());
        assertEquals(20, c.retentionExperiences());
    }
}
