/*
 * Boots a full server through the shared host and checks what a client is sent about an NPC and
 * how NPCs react to players. Every test begins with startWithBob, which writes a config, boots,
 * waits 41 ticks and adds Bob. The sent helper slices one player's recorded packet list from an
 * index and keeps one packet type, so a test notes the list size before an action and inspects
 * only what came after it. Assertions read both recorded packets and console lines through logged.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.world.entity.Pose;
import org.junit.jupiter.api.Test;

/** What players see of NPCs and how NPCs answer them. */
class PlayersTest extends ServerCase {

    /** Starts with Bob added; behavior steps only once and nobody is greeted unless settings say otherwise. */
    private PhantomNpc startWithBob(String... settings) throws Exception {
        // The fixed pairs come first and the caller's pairs after them; Servers.config applies
        // pairs in order, so a later pair rewrites the same line again and overrides it, as the
        // crouch test does with a tick interval of 1.
        Servers.config(dir, Stream.concat(Stream.of("behavior.tick-interval", "1000000", "chat.greet-joining-players",
                "false"), Stream.of(settings)).toArray(String[]::new));
        host = Servers.start(dir);
        // ServerLifeTest shows that restore runs on the 40th tick, so ticking 41 lets startup
        // restore finish before Bob is added.
        host.tick(41);
        host.run("phantom add Bob");
        // orElseThrow fails the test setup if the add command did not create an NPC named Bob.
        return plugin().population().getNpc("Bob").orElseThrow();
    }

    /**
     * The from argument is an index into the player's full packet list; the result keeps sending
     * order and holds only instances of the requested type, cast to it.
     */
    private <T> List<T> sent(String player, Class<T> type, int from) {
        List<Object> all = host.packets(player);
        return all.subList(from, all.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void joiningPlayerSeesNpcAndLosesItOnDespawn() throws Exception {
        PhantomNpc bob = startWithBob();
        assertTrue(logged("Bob \\[NPC] joined the game"));
        host.join("Steve");
        // The test relies on the tab and spawn packets having arrived within 12 ticks of the join.
        host.tick(12);
        // The first player-info update Steve receives must be Bob's ADD_PLAYER entry, with the
        // display name prefixed by [NPC].
        ClientboundPlayerInfoUpdatePacket tab = sent("Steve", ClientboundPlayerInfoUpdatePacket.class, 0).get(0);
        assertTrue(tab.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER));
        assertEquals("[NPC] Bob", tab.entries().get(0).displayName().getString());
        // Each spawn packet type must arrive exactly once, so a duplicate send fails the test just
        // as a missing one does.
        for (Class<?> type : List.of(ClientboundAddEntityPacket.class, ClientboundSetEntityDataPacket.class,
                ClientboundRotateHeadPacket.class, ClientboundSetEquipmentPacket.class)) {
            assertEquals(1, sent("Steve", type, 0).size(), type.getSimpleName());
        }

        int before = host.packets("Steve").size();
        host.changeWorld("Steve", "world_nether");
        // In the nether world the tab entry is sent again but no entity is added, so the NPC
        // appears only in the player list.
        assertEquals(1, sent("Steve", ClientboundPlayerInfoUpdatePacket.class, before).size());
        assertTrue(sent("Steve", ClientboundAddEntityPacket.class, before).isEmpty(), "tab only in another world");
        host.changeWorld("Steve", "world");
        // Counting from the same before index, exactly one entity add covers both world changes,
        // so it must have come on the return to the NPC's world.
        assertEquals(1, sent("Steve", ClientboundAddEntityPacket.class, before).size());

        // Alex joins straight into the nether, so Alex never sees Bob's entity and can only
        // receive the tab removal.
        host.join("Alex", "world_nether", 0.5, 64, 0.5);
        before = host.packets("Steve").size();
        host.run("phantom remove Bob");
        assertEquals(1, sent("Steve", ClientboundRemoveEntitiesPacket.class, before).size());
        // The info-remove packet lists only Bob's profile id.
        assertEquals(List.of(bob.uuid()), sent("Steve", ClientboundPlayerInfoRemovePacket.class, before).get(0).profileIds());
        assertEquals(1, sent("Alex", ClientboundPlayerInfoRemovePacket.class, 0).size(), "tab entry removed in another world too");
        assertTrue(logged("Bob \\[NPC] left the game"));
    }

    @Test
    void realPlayerWithNpcNameMakesItDespawn() throws Exception {
        PhantomNpc bob = startWithBob();
        // A real player who joins with the NPC's name takes the name: the NPC despawns with a
        // leave message and the name stays with the human.
        host.join("Bob");
        assertFalse(bob.isSpawned());
        assertTrue(logged("Bob \\[NPC] left the game"));
        assertTrue(host.isHuman(host.player("Bob")));
    }

    @Test
    void playerChatIsAnsweredByTheNamedNpc() throws Exception {
        // The reply chance is 0, so Bob's answer can only come from Steve naming him in the
        // message, not from a random reply.
        PhantomNpc bob = startWithBob("chat.player-reply-chance", "0.0");
        host.join("Steve");
        host.chat("Steve", "yo Bob where is the village");
        assertTrue(logged("<Steve> yo Bob where is the village"));
        // The bracket is escaped because logged takes a regex, and .+ requires some non-empty
        // reply text.
        assertTrue(host.tickUntil(() -> logged("\\[NPC] <Bob> .+"), Duration.ofSeconds(10)));
        assertTrue(host.player("Steve").received().stream().anyMatch(l -> l.startsWith("[NPC] <Bob> ")));
        // The NPC's conversation memory stores the player's line ending in "Steve: " followed by
        // the message.
        assertTrue(bob.conversations().stream().anyMatch(l -> l.endsWith("Steve: yo Bob where is the village")));
    }

    @Test
    void privateMessageToNpcIsAnsweredPrivately() throws Exception {
        startWithBob();
        host.join("Steve");
        List<String> steve = host.player("Steve").received();
        int from = steve.size();
        host.playerCommand("Steve", "/msg Bob hi there");
        // Right after the command, only the sender-side echo is added to Steve's lines, which
        // shows the /msg command itself was not also run.
        assertEquals(List.of("[You -> Bob] hi there"), steve.subList(from, steve.size()), "the command is not run too");
        // Waits until a second new line appears after the echo, which must be Bob's private
        // answer.
        assertTrue(host.tickUntil(() -> steve.size() > from + 1, Duration.ofSeconds(10)));
        assertTrue(steve.get(from + 1).startsWith("[Bob -> You] "), steve.get(from + 1));
        assertFalse(logged("<Bob>"), "not in public chat");
    }

    @Test
    void sneakingNearNpcMakesItCrouchBack() throws Exception {
        // A tick interval of 1 overrides the fixed 1000000, so behavior steps on every tick and
        // can react to the sneak.
        PhantomNpc bob = startWithBob("behavior.tick-interval", "1");
        // Steve joins away from Bob and then moves onto Bob's exact coordinates before sneaking.
        host.join("Steve", "world", 60, 64, 60);
        host.tick(12);
        int before = host.packets("Steve").size();
        host.move("Steve", bob.x(), bob.y(), bob.z());
        host.sneak("Steve");
        host.tick(1);
        // Both data values must appear in one entity-data packet; spreading them over two packets
        // does not pass.
        assertTrue(sent("Steve", ClientboundSetEntityDataPacket.class, before).stream()
                .anyMatch(p -> p.packedItems().contains(new DataValue<>(6, Pose.CROUCHING))
                        && p.packedItems().contains(new DataValue<>(0, (byte) 2))));
    }

    @Test
    void serverListPingCountsAndListsNpcsWithDisclosure() throws Exception {
        // Even with online-player registration off, the ping reports 3, one human plus two NPCs,
        // and the sample list adds a disclosure line after the names.
        startWithBob("population.register-as-online-players", "false");
        host.run("phantom add Alice");
        host.join("Steve");
        PaperServerListPingEvent ping = host.ping();
        assertEquals(3, ping.getNumPlayers());
        assertEquals(Set.of("Steve", "Bob", "Alice", "Simulated NPCs active (1 humans + 2 NPCs)"),
                Set.copyOf(ping.getListedPlayers().stream().map(PaperServerListPingEvent.ListedPlayerInfo::name).toList()));
    }

    @Test
    void joiningPlayerIsGreetedByAnNpc() throws Exception {
        // This pair overrides the fixed greet setting of false.
        startWithBob("chat.greet-joining-players", "true");
        // Each join is greeted at a 65% chance: sixteen joins all pass unanswered once in 20 million runs.
        for (int i = 0; i < 16; i++) host.join("P" + i);
        // The greeting may end with the joining name in lower case, so P7 shows up as p7.
        assertTrue(host.tickUntil(() -> logged("\\[NPC] <Bob> (wb|yo|sup|yo welcome back|hey)( p\\d+)?$"),
                Duration.ofSeconds(10)));
    }
}
