/*
 * Exercises the plugin's outward-facing surface on a running test server: the message sent to the
 * proxy, the scoreboard objective, the registered PhantomAPI service, the custom events as seen by
 * a listener, and the autonomous simulation engine. Tests share the host and dir inherited from
 * ServerCase. Most start from one setup where an NPC exists before any human joins, which fixes
 * who can carry proxy messages.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.api.PhantomAPI;
import com.valmedor.lcode.phantom.api.events.PhantomChatEvent;
import com.valmedor.lcode.phantom.api.events.PhantomDespawnEvent;
import com.valmedor.lcode.phantom.api.events.PhantomLearnEvent;
import com.valmedor.lcode.phantom.api.events.PhantomPopulationChangeEvent;
import com.valmedor.lcode.phantom.api.events.PhantomSpawnEvent;
import com.valmedor.lcode.phantom.behavior.AutonomousSimulationEngine;
import com.valmedor.lcode.phantom.behavior.AutonomousSimulationEngine.Activity;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.valmedor.lcode.phantom.proxy.ProxyPopulationMessenger;
import com.valmedor.lcode.phantom.proxy.ProxyPopulationMessenger.DecodedSync;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** What other plug-ins and the proxy get from LCodePhantom. */
class ApiTest extends ServerCase {

    /** Bob is added first, then Steve joins and is shown the NPCs. */
    private LCodePhantomPlugin startWithBobThenSteve() throws Exception {
        // The very large tick interval and the disabled greeting keep scheduled behaviour and join
        // greetings from adding chat or state changes the assertions would have to allow for.
        Servers.config(dir, "behavior.tick-interval", "1000000", "chat.greet-joining-players", "false");
        host = Servers.start(dir);
        host.tick(41);
        host.run("phantom add Bob");
        host.join("Steve");
        host.tick(12);
        return plugin();
    }

    @Test
    void proxyGetsPopulationSyncThroughAHumanAndOnRequest() throws Exception {
        startWithBobThenSteve();
        assertEquals(1, host.proxyReceived().size(), "Steve, not Bob who came online first, carries it");
        DecodedSync sync = ProxyPopulationMessenger.decodeSyncPayload(host.proxyReceived().get(0).data());
        // The decoded counts agree with the scoreboard test below, which reports one human, one
        // NPC and a combined 2.
        assertEquals(new DecodedSync("POPULATION_SYNC", "default-server", 1, 1, 2, true), sync);
        // An explicit request adds a second message on the same channel, so the received list
        // grows from 1 to 2.
        assertEquals(List.of("[proxy] REQUEST_SYNC sent on lcodephantom:population to 1 listener(s)"), host.run("proxy request"));
        assertEquals(2, host.proxyReceived().size());
        assertEquals(ProxyPopulationMessenger.CHANNEL, host.proxyReceived().get(1).channel());
    }

    @Test
    void scoreboardObjectiveCountsHumansAndNpcs() throws Exception {
        startWithBobThenSteve();
        assertEquals(List.of("Objective phantom_pop: combined=2 humans=1 npcs=1"), host.run("scoreboard"));
        host.run("phantom add Alice");
        // Adding Alice raises only the NPC side: 1 human + 2 NPCs = 3.
        assertEquals(List.of("Objective phantom_pop: combined=3 humans=1 npcs=2"), host.run("scoreboard"));
    }

    @Test
    void phantomApiServiceCountsAndLooksUpNpcs() throws Exception {
        startWithBobThenSteve();
        // Dormant is stored but despawned, so it is counted by getAllNpcs (2) and not by
        // getActiveNpcCount (1) or the combined population (1 + 1 = 2).
        host.run("phantom add Dormant");
        host.run("phantom despawn Dormant");
        PhantomAPI api = Bukkit.getServicesManager().load(PhantomAPI.class);
        assertEquals(1, api.getHumanCount());
        assertEquals(1, api.getActiveNpcCount());
        assertEquals(2, api.getCombinedPopulation());
        assertEquals(2, api.getAllNpcs().size());
        assertTrue(api.isNpcParticipationDisclosed());
        // Looking up "bOB" finds Bob, so name lookup ignores case, and the UUID lookup returns the
        // very same object.
        PhantomNpc bob = api.getNpc("bOB").orElseThrow();
        assertSame(bob, api.getNpc(bob.uuid()).orElseThrow());
        assertTrue(api.isPhantomUuid(bob.uuid()));
        assertFalse(api.isPhantomUuid(host.player("Steve").getUniqueId()));
        // A real player's name finds no NPC, just as a real player's UUID is not a phantom UUID.
        assertTrue(api.getNpc("Steve").isEmpty());
    }

    /** Records the events; rewrites or cancels NPC chat lines. */
    public static final class Recorder implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void on(PhantomSpawnEvent e) { seen.add("spawn " + e.getNpc().name()); }

        @EventHandler
        public void on(PhantomDespawnEvent e) { seen.add("despawn " + e.getNpc().name()); }

        @EventHandler
        public void on(PhantomPopulationChangeEvent e) { seen.add("population " + e.getHumanCount() + "+" + e.getNpcCount()); }

        @EventHandler
        public void on(PhantomLearnEvent e) { seen.add("learn " + e.getScope() + " " + e.getTopic() + ": " + e.getSummary()); }

        @EventHandler
        public void on(PhantomChatEvent e) {
            // Cancelling drops the line; otherwise the rewritten uppercase text is the one that
            // gets broadcast.
            if (e.getMessage().contains("secret")) e.setCancelled(true);
            else e.setMessage(e.getMessage().toUpperCase());
        }
    }

    @Test
    void eventsTellListenersAndLetThemRewriteOrCancelChat() throws Exception {
        LCodePhantomPlugin plugin = startWithBobThenSteve();
        Recorder recorder = new Recorder();
        Bukkit.getPluginManager().registerEvents(recorder, plugin);
        host.run("phantom add Alice");
        host.run("phantom teach ores diamonds sit low");
        host.run("phantom remove Alice");
        // The expected order shows each spawn or despawn event firing before its population
        // change, and teaching with no NPC named reporting the scope as server.
        assertEquals(List.of("spawn Alice", "population 1+2", "learn server ores: diamonds sit low", "despawn Alice",
                "population 1+1"), recorder.seen);

        host.run("phantom chat Bob nice base");
        host.run("phantom chat Bob my secret base");
        // The NPC line is broadcast with the disclosure prefix in front of the listener's
        // uppercased text.
        assertTrue(host.output().contains("[NPC] <Bob> NICE BASE"));
        // Neither the original nor a rewritten form of the cancelled line reaches the output under
        // Bob's name.
        assertTrue(host.output().stream().noneMatch(l -> l.contains("secret") && l.contains("<Bob>")));
    }

    @Test
    void autonomousSimulationEngineTicksAgentsAndAdaptsItsInterval() throws Exception {
        AutonomousSimulationEngine engine = startWithBobThenSteve().autonomy();
        UUID id = UUID.randomUUID();
        AutonomousSimulationEngine.AgentState agent = engine.registerAgent(id, "Scout");
        // Registering an existing id returns the first agent unchanged; the new name "Other" is
        // ignored.
        assertSame(agent, engine.registerAgent(id, "Other"));
        long now = System.currentTimeMillis();
        // Only the fourth and fifth arguments change across these calls: 6 in the fourth picks
        // RETREAT_HEAL, and 5 in the fifth picks FORAGE_FOOD.
        assertEquals(Activity.RETREAT_HEAL, engine.tickAgent(id, 0, 0, 0, 6, 20, false, false, now));
        assertEquals(Activity.FORAGE_FOOD, engine.tickAgent(id, 0, 0, 0, 20, 5, false, false, now));
        // The forage step leaves 3 bread in the agent's inventory.
        assertEquals(3, agent.inventory.get("bread"));
        // Twelve seconds later, with both values full, the engine records one completed task and
        // one stuck count and picks a different activity.
        Activity next = engine.tickAgent(id, 0, 0, 0, 20, 20, false, false, now + 12_000);
        assertTrue(next != Activity.FORAGE_FOOD && next != Activity.RETREAT_HEAL, "stuck: moves on to another task");
        assertEquals(1, agent.tasksCompleted);
        assertEquals(1, agent.stuckCounter);
        // An id that was never registered yields null rather than an activity.
        assertNull(engine.tickAgent(UUID.randomUUID(), 0, 64, 0, 20, 20, false, false, now));

        // The interval starts at 10. The metrics (17, 20) raise it to 20, and (20, 50) raise it to
        // 40, which the diagnostics snapshot reports.
        assertEquals(10, engine.recommendedTickInterval());
        engine.updateServerMetrics(17, 20);
        assertEquals(20, engine.recommendedTickInterval());
        engine.updateServerMetrics(20, 50);
        assertEquals(40, engine.diagnosticsSnapshot().get("adaptive_tick_interval"));
        assertEquals(1, engine.diagnosticsSnapshot().get("agents_tracked"));
        engine.setEmergencyStop(true);
        // With the emergency stop set, even the registered agent gets null.
        assertNull(engine.tickAgent(id, 0, 64, 0, 20, 20, false, false, now));
    }
}
