/*
 * Checks how ContextualHumanResponder chooses a canned reply by keyword group. The NPC is a miner
 * set to the MINE activity, and each call uses a fresh Random seeded with 7, so two messages
 * return the same string when they fall into the same group and get the same draw.
 */
package com.valmedor.lcode.phantom.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ContextualHumanResponderTest {

    private final PhantomNpc npc = new PhantomNpc(UUID.randomUUID(), "Bob", Instant.now(), "world", 0, 64, 0, 0, 0,
            new NpcPersonality("miner", 5, 0, 0, 0.5, "casual", List.of(), List.of(), List.of()));

    /** Same seed, so two messages of one keyword group get the same line. */
    private String reply(String message) {
        return ContextualHumanResponder.replyTo(npc, "Steve", message, new Random(7));
    }

    @Test
    void firstMatchingKeywordGroupWins() {
        npc.setActivity(NpcActivity.MINE);
        // "money" and "this farm lags" fall into one group, and since the earliest matching group
        // is used, "hey wyd" answers as "wyd" does.
        assertEquals(reply("money"), reply("this farm lags"));
        assertEquals(reply("wyd"), reply("hey wyd"));
        // The "wyd" answer reflects the NPC's current activity.
        assertTrue(reply("wyd").contains("mining"));
        assertEquals(reply("hello"), reply("this is crazy"));
        assertEquals(reply("ok"), reply("i really need"));
        // A null message answers the same as "ok".
        assertEquals(reply("ok"), reply(null));
        assertEquals(reply("buy"), reply("i need stuff"));
        // The question is matched despite its trailing space, and the reply is one of two fixed
        // lines.
        assertTrue(List.of("not 100% sure tbh, try /help or ask around spawn", "pretty sure yeah, let me check in a sec")
                .contains(reply("is it safe? ")));
        // With no NPC and no player name, "wyd" gets a single fixed line.
        assertEquals("just running around checking out builds near spawn",
                ContextualHumanResponder.replyTo(null, null, "wyd", new Random(7)));
    }
}
