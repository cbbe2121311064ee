/*
 * Checks ChatEngine's limits on replies by calling it directly on a live server with three NPCs.
 * Both reply chances are 1.0 and the global loop is paused, so every line counted in the output
 * comes from the test's own calls and the replies they trigger. Replies are scheduled, so each
 * call is followed by a run of ticks before counting.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valmedor.lcode.phantom.ai.ChatEngine;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** ChatEngine's rules, in this package to start the server with {@link Servers}. */
class ChatEngineTest {

    @TempDir
    Path dir;

    /** Ann, Ben and Cat, who always answer; the loops are paused so they say nothing of their own. */
    private Host start() throws Exception {
        // Chances of 1.0 turn every eligible reply into a certain one, so any missing line must
        // come from a depth or cooldown rule.
        Servers.config(dir, "chat.npc-to-npc-chance", "1.0", "chat.player-reply-chance", "1.0");
        Host host = Servers.start(dir);
        host.tick(41);
        host.run("phantom pause");
        for (String name : List.of("Ann", "Ben", "Cat")) host.run("phantom add " + name);
        return host;
    }

    private static long lines(Host host, String npc) {
        // Only broadcast NPC lines carry this prefix, so player and console output is never
        // counted.
        return host.output().stream().filter(l -> l.startsWith("[NPC] <" + npc + "> ")).count();
    }

    private static LCodePhantomPlugin plugin(Host host) {
        return (LCodePhantomPlugin) host.plugin("LCodePhantom");
    }

    @Test
    void banterStopsAtTheDepthCap() throws Exception {
        Host host = start();
        ChatEngine chat = plugin(host).chat();
        // This NPC line is handed in already at depth 2, and over 300 ticks nobody answers it.
        chat.handleIncomingChat("Cat", "anyone here?", true, 2);
        host.tick(300);
        assertEquals(0, lines(host, "Ann") + lines(host, "Ben") + lines(host, "Cat"));
        // A player's line is answered once, and that answer once more.
        chat.handleIncomingChat("Steve", "anyone here?", false);
        host.tick(300);
        assertEquals(2, lines(host, "Ann") + lines(host, "Ben") + lines(host, "Cat"));
        host.stop();
    }

    @Test
    void cooldownsDropChatRepliesReactionsAndAutonomousLines() throws Exception {
        Host host = start();
        LCodePhantomPlugin plugin = plugin(host);
        PhantomNpc ann = plugin.population().getNpc("Ann").orElseThrow();
        PhantomNpc ben = plugin.population().getNpc("Ben").orElseThrow();
        PhantomNpc cat = plugin.population().getNpc("Cat").orElseThrow();
        long now = System.currentTimeMillis();
        // Ann spoke a second ago: named, she still drops the line, and nobody else takes it.
        ann.setLastChatEpochMs(now - 1_000);
        plugin.chat().handleIncomingChat("Steve", "ann u there", false);
        assertEquals(List.of(), ann.conversations());
        ben.setLastChatEpochMs(now - 11_000);
        plugin.chat().reactToAttack(ben, "Steve");
        assertNull(ben.relationships().get("Steve"));
        ben.setLastChatEpochMs(now - 12_500);
        plugin.chat().reactToAttack(ben, "Steve");
        assertEquals(-5, ben.relationships().get("Steve"));
        cat.setLastChatEpochMs(now - 80_000);
        plugin.chat().initiateAutonomousChat(cat);
        assertEquals(now - 80_000, cat.lastChatEpochMs());
        cat.setLastChatEpochMs(now - 95_000);
        plugin.chat().initiateAutonomousChat(cat);
        // Cat's line goes to Ann or Ben, both cooling down, so it chains no further.
        host.tick(300);
        // Ann is silent, Ben's one line is his accepted reaction, and Cat's one line is the
        // autonomous one.
        assertEquals(List.of(0L, 1L, 1L), List.of(lines(host, "Ann"), lines(host, "Ben"), lines(host, "Cat")));
        host.stop();
    }
}
