/*
 * Drives the /phantom subcommands that act on single NPCs, through the console and through joined
 * players. It reads the results from command replies, NPC objects, packets sent to players, the
 * memory files and the database. Settings are passed to boot as key and value pairs. Database and
 * file checks are wrapped in await because saves run asynchronously.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** The /phantom subcommands on single NPCs, with the OP gate, the audit log and the confirmation flow. */
class CommandNpcTest extends CommandTestBase {

    @Test
    void helpUnknownSubcommandAndOpGateWithAudit() throws Exception {
        boot();
        List<String> help = host.run("phantom");
        // The help has a fixed six-line shape, and running with no subcommand prints the same
        // lines as help.
        assertEquals(6, help.size());
        assertEquals("[LCode Phantom v1.3.0] OP-only commands (/phantom <subcommand>):", help.get(0));
        assertEquals(help, host.run("phantom help"));
        assertEquals(List.of("[Phantom] Unknown subcommand 'fly'. Run /phantom help."), host.run("phantom fly"));

        host.join("Alex");
        host.playerCommand("Alex", "/phantom add Eve");
        // A non-OP player is refused and no NPC is created. After being made OP, the same command
        // spawns Eve.
        assertTrue(host.player("Alex").received().contains("[LCodePhantom] OP permission required."));
        assertNull(npc("Eve"));
        host.op("Alex");
        host.playerCommand("Alex", "/phantom add Eve");
        assertTrue(npc("Eve").isSpawned());
        // Both attempts are audited under the same actor and command text, the refusal as
        // DENIED_NON_OP and the success as OK, in that order by id.
        assertEquals(List.of("DENIED_NON_OP", "OK"),
                sql("SELECT outcome FROM audit_log WHERE actor = ? AND command = ? ORDER BY id", "Alex", "/phantom add Eve"));
        // Console commands are audited too, with CONSOLE as the actor.
        assertEquals(List.of("UNKNOWN_SUB"), sql("SELECT outcome FROM audit_log WHERE actor = ? AND command = ?",
                "CONSOLE", "/phantom fly"));
    }

    @Test
    void addCleansNamesKeepsThemUniqueAndOffRealPlayers() throws Exception {
        boot();
        host.join("Steve");
        // Characters other than letters and digits are stripped, so "Bob-Smith!" becomes BobSmith.
        assertTrue(reply("phantom add Bob-Smith!").startsWith("[Phantom] Created & spawned BobSmith ("));
        // Names collide regardless of case. "bobsmith" clashes with BobSmith and gets the suffix
        // 1, and "steve" clashes with the online player Steve in the same way.
        assertTrue(reply("phantom add bobsmith").startsWith("[Phantom] Created & spawned bobsmith1 ("));
        assertTrue(reply("phantom add steve").startsWith("[Phantom] Created & spawned steve1 ("));
        host.run("phantom add ABCDEFGHIJKLMNOPQR");
        // ABCDEFGHIJKLMNO1 is 16 characters: the suffix replaces the last letter instead of
        // lengthening the name, and the clash is with the 18-letter name added just before.
        assertTrue(reply("phantom add ABCDEFGHIJKLMNOP").startsWith("[Phantom] Created & spawned ABCDEFGHIJKLMNO1 ("));
        // A name that cleaning leaves as just "x" is replaced by Phantom followed by three digits.
        assertTrue(reply("phantom add x!").matches("\\[Phantom] Created & spawned Phantom\\d{3} .*"));
        String added = reply("phantom addrandom 3");
        assertTrue(added.startsWith("[Phantom] Added 3 random NPC(s): "));
        for (String name : added.substring(added.indexOf(": ") + 2).split(", ")) assertTrue(npc(name).isSpawned());
        // BobSmith, bobsmith1, steve1, the two long names, the Phantom one and the 3 random NPCs
        // make 9 active.
        assertEquals(9, plugin().population().getActiveNpcCount());
        // Spawning sends player-info packets to online players, so Steve is told about BobSmith.
        assertTrue(host.packets("Steve").stream().anyMatch(p -> p instanceof ClientboundPlayerInfoUpdatePacket i
                && i.entries().get(0).profile().name().equals("BobSmith")));
    }

    @Test
    void removeDespawnRemoveAmountAndConfirmedRemoveAllAndDelete() throws Exception {
        // The confirmation window is set to 5 seconds, which the sleep near the end relies on.
        boot("security.confirmation-window-seconds", "5");
        host.join("Steve");
        host.op("Steve");
        for (String name : List.of("Ann", "Ben", "Cid", "Dan")) host.run("phantom add " + name);
        Path annFile = plugin().memoryStore().fileFor(npc("Ann"));
        assertEquals("[Phantom] Removed (despawned) Ann — memory preserved. Use /phantom delete to erase permanently.",
                reply("phantom remove Ann"));
        // Removing despawns without deleting: the player handle is gone but the NPC stays stored.
        assertNull(host.player("Ann"));
        assertEquals("[Phantom] Despawned Ben (memory preserved).", reply("phantom despawn Ben"));
        assertEquals("[Phantom] Despawned 1 NPC(s) (memory preserved).", reply("phantom removeamount 1"));
        // After removing Ann, despawning Ben and despawning one more with removeamount, one of Cid
        // and Dan is left active.
        assertEquals(1, plugin().population().getActiveNpcCount());

        // armed by the console, not confirmed by another sender
        assertTrue(reply("phantom removeall").startsWith("[Phantom] CONFIRM REQUIRED: Despawn all active NPCs?"));
        host.playerCommand("Steve", "/phantom removeall confirm");
        // Steve's confirm does nothing because the console armed the request, and one NPC is still
        // active.
        assertEquals(1, plugin().population().getActiveNpcCount());
        assertEquals("[Phantom] Despawned all 1 active NPCs (memories preserved).", reply("phantom removeall confirm"));

        // armed for one target, not another
        host.run("phantom delete Ann");
        // Ann is the armed target, so a confirm naming Ben is turned into a new confirmation
        // prompt.
        assertTrue(reply("phantom delete Ben confirm").startsWith("[Phantom] CONFIRM REQUIRED"));
        assertEquals("[Phantom] Permanently deleted Ann and its memory files.", reply("phantom delete Ann confirm"));
        assertNull(npc("Ann"));
        // Saves run in order on one thread: once Ben's despawn is stored, Ann's row was written before.
        await(() -> sql("SELECT spawned FROM npcs WHERE name = ?", "Ben").equals(List.of("0"))
                && !Files.exists(annFile) && sql("SELECT name FROM npcs WHERE name = ?", "Ann").isEmpty());

        // the arm for Ben runs out after the window
        Thread.sleep(5_100);
        assertTrue(reply("phantom delete Ben confirm").startsWith("[Phantom] CONFIRM REQUIRED"));
        // None of the confirms for Ben ever deleted him; he is still stored, and despawned.
        assertFalse(npc("Ben").isSpawned());
    }

    @Test
    void spawnIsRefusedOnAnOnlinePlayersNameAndPutsTheNpcAtThePlayer() throws Exception {
        boot();
        host.run("phantom add Bob");
        host.run("phantom remove Bob");
        host.join("Bob");
        // The refusal leaves Bob stored and despawned rather than clashing with the real player
        // Bob.
        assertEquals("[Phantom] Could not spawn Bob (name collision with online player).", reply("phantom spawn Bob"));
        assertFalse(npc("Bob").isSpawned());
        host.quit("Bob");
        host.join("Steve", "world", 10.5, 64, -3.5);
        host.op("Steve");
        // A player running spawn puts the NPC at the player's own position, here x = 10.5.
        host.playerCommand("Steve", "/phantom spawn Bob");
        assertTrue(host.player("Steve").received().contains("[Phantom] Spawned Bob"));
        assertEquals(10.5, host.player("Bob").getLocation().getX());
    }

    @Test
    void listCountAndInfo() throws Exception {
        boot();
        host.join("Steve");
        host.run("phantom add Bob");
        host.run("phantom add Cat");
        host.run("phantom remove Cat");
        List<String> list = host.run("phantom list");
        // total counts stored NPCs (Bob and Cat), while active, humans and combined count only
        // those online: 1 + 1 = 2.
        assertEquals("[Phantom] NPCs total=2, active=1, humans=1, combined=2", list.get(0));
        assertTrue(list.contains(" - Cat [DESPAWNED] WANDER ping=48ms world=world"));
        assertEquals("[Phantom] Humans=1 | Active NPCs=1 | Stored NPCs=2 | Combined Displayed=2 | Disclosed=true",
                reply("phantom count"));
        PhantomNpc bob = npc("Bob");
        List<String> info = host.run("phantom info Bob");
        assertEquals("[Phantom] Bob (" + bob.uuid() + ")", info.get(0));
        assertEquals(" State: spawned=true ai=true paused=false act=WANDER", info.get(1));
        // The memory file name is the NPC's name and UUID joined by an underscore, with a .txt
        // extension.
        assertEquals(" Memory file: Bob_" + bob.uuid() + ".txt | convs=0 exps=0", info.get(5));
        assertEquals(List.of("[Phantom] NPC not found: Zed"), host.run("phantom info Zed"));
    }

    @Test
    void personalityStyleAndRandomizeAreSaved() throws Exception {
        boot();
        host.run("phantom add Bob");
        PhantomNpc bob = npc("Bob");
        // The old personality object is kept to show that randomize replaces it rather than
        // editing it.
        NpcPersonality before = bob.personality();
        String reply = reply("phantom personality Bob talks in short bursts");
        assertEquals("talks in short bursts", bob.personality().style());
        assertEquals("[Phantom] Personality for Bob: " + bob.personality().summary(), reply);
        String styled = "SELECT name FROM npcs WHERE personality_json LIKE ?";
        // The saved row's personality JSON carries the new style text, and randomize later removes
        // it.
        await(() -> sql(styled, "%talks in short bursts%").size() == 1);
        host.run("phantom personality Bob randomize");
        assertNotSame(before, bob.personality());
        await(() -> sql(styled, "%talks in short bursts%").isEmpty());
    }

    @Test
    void memoryFileIsShownAndRecoveredFromBakOrRewritten() throws Exception {
        boot();
        host.run("phantom add Bob");
        Path file = plugin().memoryStore().fileFor(npc("Bob"));
        Path bak = file.resolveSibling(file.getFileName() + ".bak");
        // The .bak copy is written some time after spawning, so the test waits for it before
        // damaging anything.
        await(() -> Files.exists(bak));
        List<String> shown = host.run("phantom memory Bob");
        assertTrue(shown.get(0).startsWith("[Phantom] Memory file " + file.getFileName() + " ("));
        assertTrue(shown.contains("  Username: Bob"));

        Files.writeString(file, "damaged");
        // Showing a damaged file restores it from the .bak copy, after which the two files are
        // identical.
        assertTrue(host.run("phantom memory Bob").contains("  Username: Bob"));
        assertEquals(Files.readString(bak), Files.readString(file));
        Files.writeString(file, "damaged");
        Files.writeString(bak, "damaged");
        // With both copies damaged, the file is rewritten whole from the NPC's in-memory state,
        // ending with the closing marker.
        assertTrue(host.run("phantom memory Bob").contains("  Username: Bob"));
        assertTrue(Files.readString(file).endsWith("=== END LCODE PHANTOM MEMORY ===\n"));
    }

    @Test
    void chatSaysTheTextOrStartsAChat() throws Exception {
        // Greetings are off, so every Bob line Steve receives comes from the two chat commands.
        boot("chat.greet-joining-players", "false");
        host.run("phantom add Bob");
        host.join("Steve");
        assertEquals("[Phantom] Triggered chat for Bob.", reply("phantom chat Bob anyone up for a nether trip"));
        List<String> steve = host.player("Steve").received();
        // Given text is broadcast as it is and recorded in Bob's conversations as a timestamped
        // "Bob: ..." line.
        assertTrue(steve.contains("[NPC] <Bob> anyone up for a nether trip"));
        assertTrue(npc("Bob").conversations().get(0).endsWith("] Bob: anyone up for a nether trip"));
        host.run("phantom chat Bob");
        // With no text, a line is produced asynchronously, so the test waits for a second Bob
        // line.
        await(() -> steve.stream().filter(l -> l.startsWith("[NPC] <Bob> ")).count() == 2);
    }

    /** Bob stands at (0.5, 64, 0.5) and is told to walk to (6.5, 64, 3.5). */
    private PhantomNpc walker() throws Exception {
        boot();
        host.run("phantom add Bob");
        // Teleporting first fixes the start point, so every assertion can compare against x = 0.5.
        host.run("phantom teleport Bob 0.5 64 0.5");
        assertEquals("[Phantom] Bob moving to (6.5, 64, 3.5).", reply("phantom move Bob 6.5 64 3.5"));
        return npc("Bob");
    }

    @Test
    void moveWalksAroundAWallOverThePath() throws Exception {
        PhantomNpc bob = walker();
        for (int z = -2; z <= 2; z++) {
            // The wall is stone two blocks high at x = 3 for z from -2 to 2. The straight path
            // crosses x = 3 at z = 0.5 + 3 × 3 / 6 = 2, inside that span, so Bob has to walk
            // around it.
            host.world("world").setType(3, 64, z, Material.STONE);
            host.world("world").setType(3, 65, z, Material.STONE);
        }
        await(() -> !bob.hasMoveTarget());
        // Arrival is within 0.95; the rest of that tick may take one activity step (at most 0.41).
        assertEquals(6.5, bob.x(), 1.36);
        assertEquals(3.5, bob.z(), 1.36);
    }

    @Test
    void aiOffAndPausesHoldTheWalkUntilResumed() throws Exception {
        PhantomNpc bob = walker();
        assertEquals("[Phantom] AI for Bob: OFF", reply("phantom ai Bob off"));
        host.tick(60);
        // With AI off, 60 ticks pass without any movement toward the target, and the off state is
        // saved as 0.
        assertEquals(0.5, bob.x());
        await(() -> sql("SELECT ai_enabled FROM npcs WHERE name = ?", "Bob").equals(List.of("0")));
        // With no on or off argument, the command here turns AI back on.
        assertEquals("[Phantom] AI for Bob: ON", reply("phantom ai Bob"));

        assertEquals("[Phantom] Bob paused.", reply("phantom pause Bob"));
        host.tick(60);
        // A per-NPC pause and the global pause each hold the walk, and after the global resume Bob
        // still reaches the target.
        assertEquals(0.5, bob.x());
        assertEquals("[Phantom] Bob resumed.", reply("phantom resume Bob"));
        assertEquals("[Phantom] Global simulation PAUSED.", reply("phantom pause"));
        host.tick(60);
        assertEquals(0.5, bob.x());
        assertEquals("[Phantom] Global simulation RESUMED.", reply("phantom resume"));
        await(() -> !bob.hasMoveTarget());
        assertEquals(6.5, bob.x(), 1.36);
    }

    @Test
    void teleportSummonFollowAndStop() throws Exception {
        boot();
        host.join("Steve", "world", 20.5, 64, 20.5);
        host.op("Steve");
        host.run("phantom add Bob");
        PhantomNpc bob = npc("Bob");
        assertEquals("[Phantom] Teleported Bob.", reply("phantom teleport Bob 5 64 7"));
        ClientboundTeleportEntityPacket moved = (ClientboundTeleportEntityPacket) host.packets("Steve").stream()
                .filter(p -> p instanceof ClientboundTeleportEntityPacket).reduce((a, b) -> b).orElseThrow();
        assertEquals(7, moved.change().position().z());
        // A player's name can be used in place of coordinates, moving Bob to Steve's x of 20.5.
        host.run("phantom teleport Bob Steve");
        assertEquals(20.5, bob.x());

        host.run("phantom remove Bob");
        host.move("Steve", -10.5, 64, 3.5);
        // The console has no location, so summon is refused there. When Steve runs it, the
        // despawned Bob is spawned at Steve's x = -10.5.
        assertEquals("[Phantom] Only a player can summon to themselves.", reply("phantom summon Bob"));
        host.playerCommand("Steve", "/phantom summon Bob");
        assertTrue(host.player("Steve").received().contains("[Phantom] Summoned Bob to your location."));
        assertEquals(-10.5, host.player("Bob").getLocation().getX());

        assertEquals("[Phantom] Bob is now following Steve.", reply("phantom follow Bob Steve"));
        assertEquals(NpcActivity.FOLLOW, bob.activity());
        // Following stores the target's UUID and sets the FOLLOW activity, and stop clears both,
        // leaving IDLE.
        assertEquals(host.player("Steve").getUniqueId(), bob.followTarget());
        assertEquals("[Phantom] Stopped Bob (IDLE).", reply("phantom stop Bob"));
        assertEquals(NpcActivity.IDLE, bob.activity());
        assertNull(bob.followTarget());
    }

    @Test
    void activityInventoryAndSchedule() throws Exception {
        boot();
        host.join("Steve");
        host.run("phantom add Bob");
        PhantomNpc bob = npc("Bob");
        // The activity name is matched regardless of case, and "mine" becomes MINE.
        assertEquals("[Phantom] Set Bob activity -> MINE", reply("phantom activity Bob mine"));
        assertEquals(NpcActivity.MINE, bob.activity());
        assertEquals("[Phantom] Invalid activity: fly", reply("phantom activity Bob fly"));

        assertEquals("[Phantom] Equipped DIAMOND_SWORD on Bob", reply("phantom inventory Bob equip diamond_sword"));
        assertEquals(Material.DIAMOND_SWORD, bob.equipment().get(EquipmentSlot.HAND));
        // Equipping also sends an equipment packet to online players, and Steve's includes the
        // diamond sword.
        assertTrue(host.packets("Steve").stream().anyMatch(p -> p instanceof ClientboundSetEquipmentPacket e
                && e.slots().toString().contains("minecraft:diamond_sword")));
        assertEquals("[Phantom] Unknown material: gold_thing", reply("phantom inventory Bob equip gold_thing"));
        String shown = reply("phantom inventory Bob");
        assertTrue(shown.contains("HAND=DIAMOND_SWORD") && shown.contains("bag={"), shown);

        assertEquals("[Phantom] Schedule for Bob: night only", reply("phantom schedule Bob night only"));
        // Concatenating the two columns checks in one query that the schedule and the earlier MINE
        // activity were both saved.
        await(() -> sql("SELECT schedule_rule || activity FROM npcs WHERE name = ?", "Bob").equals(List.of("night onlyMINE")));
    }
}
