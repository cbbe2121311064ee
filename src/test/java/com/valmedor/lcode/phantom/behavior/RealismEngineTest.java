/*
 * Checks the pure helpers in RealismEngine. wrapDegrees maps angles into [-180, 180); smoothAngle
 * turns by at most the given step the short way round; isNightTime reads world time modulo 24,000;
 * realisticTypingTicks adds reading and typing time and then applies bounds.
 */
package com.valmedor.lcode.phantom.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

class RealismEngineTest {

    @Test
    void anglesWrapIntoHalfOpenRangeAndTurnTheShortWay() {
        assertEquals(-170f, RealismEngine.wrapDegrees(190f));
        // 180 itself maps to -180, so the top of the range is open.
        assertEquals(-180f, RealismEngine.wrapDegrees(180f));
        assertEquals(-180f, RealismEngine.wrapDegrees(-540f));
        assertEquals(0f, RealismEngine.wrapDegrees(720f));
        // From 170 to -170 the short way is 20 degrees across 180, so a 5-degree step gives 175,
        // not 165.
        assertEquals(175f, RealismEngine.smoothAngle(170f, -170f, 5f));
        // A step at least as large as the gap lands exactly on the target.
        assertEquals(-170f, RealismEngine.smoothAngle(170f, -170f, 20f));
        assertEquals(80f, RealismEngine.smoothAngle(90f, 0f, 10f));
    }

    @Test
    void nightRunsFrom12500To23500Inclusive() {
        assertFalse(RealismEngine.isNightTime(12_499));
        assertTrue(RealismEngine.isNightTime(12_500));
        assertTrue(RealismEngine.isNightTime(23_500));
        assertFalse(RealismEngine.isNightTime(23_501));
        // -1,000 wraps to 23,000 and 37,000 to 13,000, both inside the night range.
        assertTrue(RealismEngine.isNightTime(-1_000));
        assertTrue(RealismEngine.isNightTime(24_000 + 13_000));
        assertFalse(RealismEngine.isNightTime(0));
    }

    @Test
    void typingDelayIsReadingPlusTypingWithinBounds() {
        Random rng = new Random(5);
        int empty = RealismEngine.realisticTypingTicks(null, rng, 5, 110);
        // A null message adds no typing time, leaving only the 14 to 31 ticks of reading time.
        assertTrue(empty >= 14 && empty <= 31, "reading time only: " + empty);
        int fifty = RealismEngine.realisticTypingTicks("x".repeat(50), rng, 5, 200);
        // Fifty characters add between 45 and 80 typing ticks.
        assertTrue(fifty >= 14 + 45 && fifty <= 31 + 80, "50 characters: " + fifty);
        // A 500-character message comes to 140 ticks when the upper argument is 110, and to 200
        // when it is 200.
        assertEquals(140, RealismEngine.realisticTypingTicks("x".repeat(500), rng, 5, 110));
        assertEquals(200, RealismEngine.realisticTypingTicks("x".repeat(500), rng, 5, 200));
        // When the lower argument, 300, is above the upper one, the result is 300.
        assertEquals(300, RealismEngine.realisticTypingTicks("hi", rng, 300, 110));
    }
}
