/*
 * Tests the priority rules AutonomousSimulationEngine uses to pick an activity. The tick helper
 * calls tickAgent at the origin for one fixed id with the given health, food, night flag and time.
 * The first test takes one agent through each rule in turn and resets currentActivity between
 * steps, because each tick leaves its choice on the shared agent state.
 */
package com.valmedor.lcode.phantom.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valmedor.lcode.phantom.behavior.AutonomousSimulationEngine.Activity;
import com.valmedor.lcode.phantom.behavior.AutonomousSimulationEngine.AgentState;
import com.valmedor.lcode.phantom.behavior.AutonomousSimulationEngine.Profession;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AutonomousSimulationEngineTest {

    private final AutonomousSimulationEngine engine = new AutonomousSimulationEngine();
    private final UUID id = UUID.randomUUID();

    private Activity tick(double health, int food, boolean night, long now) {
        return engine.tickAgent(id, 0, 0, 0, health, food, night, false, now);
    }

    @Test
    void healingThenFoodThenShelterThenStuckSwitch() {
        AgentState st = engine.registerAgent(id, "Ann");
        st.profession = Profession.MINER;
        st.currentActivity = Activity.EXPLORE_TERRAIN;
        long t = st.lastMovedMs;
        // Health 7.9 outranks food 5 and night, so the agent heals first.
        assertEquals(Activity.RETREAT_HEAL, tick(7.9, 5, true, t));
        // At full health, food 11 makes the agent forage, which leaves 3 bread in its inventory.
        assertEquals(Activity.FORAGE_FOOD, tick(20, 11, true, t));
        assertEquals(3, st.inventory.get("bread"));
        st.currentActivity = Activity.EXPLORE_TERRAIN;
        // With full stats at night, a miner builds shelter.
        assertEquals(Activity.BUILD_SHELTER, tick(20, 20, true, t));
        st.profession = Profession.GUARD;
        st.currentActivity = Activity.EXPLORE_TERRAIN;
        // A guard is not sent to shelter at night, and 11,999 ms after lastMovedMs is not yet long
        // enough to count as stuck.
        assertEquals(Activity.EXPLORE_TERRAIN, tick(20, 20, true, t + 11_999));
        st.currentActivity = Activity.MINE_RESOURCES;
        // At exactly 12,000 ms without moving the agent is stuck: the counter rises to 1, the
        // activity switches away from mining, and the 2 iron ore it yields appear in both the
        // agent's inventory and the settlement's resources.
        Activity next = tick(20, 20, false, t + 12_000);
        assertNotEquals(Activity.MINE_RESOURCES, next);
        assertNotEquals(Activity.RETREAT_HEAL, next);
        assertEquals(1, st.stuckCounter);
        assertEquals(2, st.inventory.get("iron_ore"));
        assertEquals(Map.of("iron_ore", 2), engine.diagnosticsSnapshot().get("settlement_resources"));
        engine.setEmergencyStop(true);
        // Emergency stop makes ticks return null, and an id that was never registered also gets
        // null.
        assertNull(tick(20, 20, false, t));
        assertNull(engine.tickAgent(UUID.randomUUID(), 0, 0, 0, 20, 20, false, false, t));
    }

    @Test
    void contextualChatWaits45Seconds() {
        engine.registerAgent(id, "Ann").currentActivity = Activity.FARM_CROPS;
        // The first contextual line comes at 45,000 ms and depends on the current activity, here
        // farming.
        assertEquals("Harvest is coming along nicely back at SpawnHaven.", engine.maybeContextualChat(id, 45_000));
        // 89,999 is 44,999 ms after the last line, one short of the 45-second wait, so nothing is
        // said.
        assertNull(engine.maybeContextualChat(id, 89_999));
    }

    @Test
    void tickIntervalBacksOffOnLowTpsOrHighMspt() {
        // Worked values: TPS 25 with MSPT 0 gives 10; TPS 18 or MSPT 33 gives 20; TPS 15.9 or MSPT
        // 46 gives 40.
        engine.updateServerMetrics(25, 0);
        assertEquals(10, engine.recommendedTickInterval());
        engine.updateServerMetrics(18, 20);
        assertEquals(20, engine.recommendedTickInterval());
        engine.updateServerMetrics(20, 33);
        assertEquals(20, engine.recommendedTickInterval());
        engine.updateServerMetrics(15.9, 20);
        assertEquals(40, engine.recommendedTickInterval());
        engine.updateServerMetrics(20, 46);
        assertEquals(40, engine.recommendedTickInterval());
    }
}
