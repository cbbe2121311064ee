/*
 * Runs the Discord webhook, skin lookup and Groq chat paths against local HTTP services started by
 * OutsideServices on a free port. Each test builds a host with console echo off and starts the
 * services. It then writes config that points the plug-in at services.url(), boots with Bob added,
 * and waits up to five seconds for the expected output or packets. System properties set here
 * apply to the whole process, so teardown stops the host and the services and clears every one of
 * those properties.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.OutsideServices;

/** Discord, skins and Groq against the stand-in outside services, on a free port. */
class OutsideServicesTest {

    @TempDir
    Path dir;

    Host host;
    OutsideServices services;

    @BeforeEach
    void startServices() {
        // Port 0 lets the system pick a free port, and services.url() reports the one chosen.
        System.setProperty("standin.services-port", "0");
        host = new Host(dir);
        host.setEcho(false);
        // The services start with the host, before each test boots, so the plug-in can reach them
        // from its first tick.
        services = OutsideServices.start(host);
    }

    @AfterEach
    void stop() {
        host.stop();
        services.stop();
        // Cleared after each test so that a later test in the same JVM does not inherit another
        // test's port or lookup address.
        for (String p : List.of("standin.services-port", "lcodephantom.profile-api", "lcodephantom.session-api")) {
            System.clearProperty(p);
        }
    }

    /** Boots with the plug-in from the class path, past the restore, with Bob added. */
    private void boot() {
        host.boot(List.of(), true, List.of());
        host.tick(41);
        host.run("phantom add Bob");
    }

    private boolean shown(String line) {
        // Ticks for up to five seconds until the exact line appears, and returns false on timeout
        // so the assert fails instead of hanging.
        return host.tickUntil(() -> host.output().contains(line), Duration.ofSeconds(5));
    }

    private boolean shownMatching(String regex) {
        // Same wait, but the whole line must match the regex.
        return host.tickUntil(() -> host.output().stream().anyMatch(l -> l.matches(regex)), Duration.ofSeconds(5));
    }

    @Test
    void npcLinesJoinsAndQuitsArriveAtTheWebhookWordedAsOnTheServer() throws Exception {
        // The webhook path points at the local service, and each forwarded message shows up in the
        // output as a [discord] line.
        Servers.config(dir, "discord.webhook-url", services.url() + "/webhook/1/token");
        boot();
        host.run("phantom chat Bob gg nice base");
        // Despawning produces the leave message that is checked last.
        host.run("phantom despawn Bob");
        assertTrue(shown("[discord] Bob: Bob [NPC] joined the game"));
        assertTrue(shown("[discord] Bob: [NPC] <Bob> gg nice base"));
        assertTrue(shown("[discord] Bob: Bob [NPC] left the game"));
    }

    @Test
    void skinCommandAppliesResolvedTexturesAndReportsAnUnresolvableName() throws Exception {
        System.setProperty("lcodephantom.profile-api", services.url());
        System.setProperty("lcodephantom.session-api", services.url());
        Servers.config(dir, "behavior.fetch-online-skins", "true");
        boot();
        // The new NPC's own name is looked up too, and it is re-sent once that skin is set; waiting
        // for it keeps that lookup from landing after the command's.
        assertTrue(host.tickUntil(() -> Collections.frequency(host.output(), "Bob [NPC] joined the game") == 2,
                Duration.ofSeconds(5)));
        host.join("Steve");
        host.run("phantom skin Bob Notch");
        assertTrue(shown("[Phantom] Applied skin 'Notch' to Bob."));
        // The texture value is Base64-encoded JSON, so the check decodes it and looks for the
        // requested profile name.
        assertTrue(host.packets("Steve").stream().anyMatch(p -> p instanceof ClientboundPlayerInfoUpdatePacket i
                && i.entries().get(0).profile().name().equals("Bob")
                && i.entries().get(0).profile().properties().get("textures").stream().anyMatch(t -> new String(
                        Base64.getDecoder().decode(t.value()), StandardCharsets.UTF_8).contains("\"profileName\":\"Notch\""))));
        // A name the lookup cannot resolve is reported by the command instead of being applied.
        host.run("phantom skin Bob no!");
        assertTrue(shown("[Phantom] Could not resolve skin for 'no!'."));
    }

    @Test
    void chatPrivateMessagesAndTestgroqGoThroughGroq() throws Exception {
        String groq = services.url() + "/openai/v1/chat/completions";
        // Greetings on join are off, so the only NPC lines are replies to the player's messages,
        // and each reply waits 5 to 6 ticks.
        Servers.config(dir, "groq.api-key", "test-key", "groq.base-url", groq, "chat.greet-joining-players", "false",
                "chat.min-reply-delay-ticks", "5", "chat.max-reply-delay-ticks", "6");
        boot();
        host.join("Steve");
        // Words under four letters are never changed by the plug-in's typos.
        host.chat("Steve", "bob got any ore?");
        // The reply must be one word followed by the player's text without its question mark.
        assertTrue(shownMatching("\\[NPC] <Bob> \\w+ bob got any ore"));
        host.playerCommand("Steve", "/msg Bob you got any ore");
        // A private message is answered privately, in the same shape, as a line sent to that
        // player.
        assertTrue(shownMatching("\\[to Steve] \\[Bob -> You] \\w+ you got any ore"));

        host.run("phantom testgroq");
        // The reply reports the round-trip time in ms and an answer that ends in ping.
        assertTrue(shownMatching("\\[Phantom] Groq OK \\(\\d+ms\\): \\w+ ping"));
        // Pointing the base URL at a path the service does not serve makes the next test call fail
        // with 404, and the reload applies the change.
        Servers.config(dir, "groq.api-key", "test-key", "groq.base-url", services.url() + "/wrong");
        host.run("phantom reload");
        host.run("phantom testgroq");
        assertTrue(shown("[Phantom] Groq FAILED (status=404): HTTP 404"));
    }
}
