/*
 * Turns NPC chat lines, joins and quits into webhook posts whose JSON body holds only a username
 * and a content field. The three relay methods build the text and hand it to post, which checks
 * the switch and URL and fires the request without blocking the caller. Apart from the HTTP
 * client, nothing is kept between calls.
 */
package com.valmedor.lcode.phantom.integrations;

import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Posts NPC chat, joins and quits to a Discord incoming webhook, worded the way the server shows
 * them. Settings are read on every call, so a config reload takes effect at once.
 */
public final class DiscordBridgeRelay {
    private static final Gson GSON = new Gson();
    private static final Logger LOG = Logger.getLogger("LCodePhantom");

    private final PhantomConfig config;
    /**
     * One client is reused for every post instead of being built per message.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    public DiscordBridgeRelay(PhantomConfig config) {
        this.config = config;
    }

    /**
     * Relays the same line ChatEngine broadcasts: the chat prefix when disclosure is on, then
     * "&lt;name&gt; message". A null player (no live handle) has no name to post, so nothing is sent.
     */
    public void relayChat(Player npc, String message) {
        if (npc == null) return;
        // With disclosure on, the chat prefix goes in front of the line. With it off, the post
        // reads just "<Bob> hi" for an NPC named Bob saying hi.
        String prefix = config.disclosureEnabled() ? config.chatPrefix() : "";
        post(npc.getName(), prefix + "<" + npc.getName() + "> " + message);
    }

    /** Worded like the join line NmsPhantomBridge broadcasts. */
    public void relayJoin(String name) {
        // For an NPC named Bob with disclosure on, this posts "Bob [NPC] joined the game" under
        // the username Bob.
        post(name, name + disclosureSuffix() + " joined the game");
    }

    /** Worded like the quit line NmsPhantomBridge broadcasts. */
    public void relayQuit(String name) {
        post(name, name + disclosureSuffix() + " left the game");
    }

    private String disclosureSuffix() {
        return config.disclosureEnabled() ? " [NPC]" : "";
    }

    /**
     * Does nothing when the bridge is disabled or the webhook URL is blank. The request is sent
     * asynchronously; failures are logged only in debug mode and never reach the caller.
     */
    private void post(String username, String content) {
        // Both checks run before any JSON is built, so a disabled bridge costs nothing per chat
        // line.
        if (!config.discordBridgeEnabled()) return;
        String url = config.discordWebhookUrl();
        if (url == null || url.isBlank()) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("username", username);
            body.addProperty("content", content);

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .build();

            // The body is discarded and only the status is looked at. Dividing by 100 keeps the
            // whole 2xx range as success: 204 gives 2 and passes, while 429 gives 4 and is logged.
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((resp, ex) -> {
                // The debug flag is read when the request completes, not when it was sent, so a
                // reload in between decides whether the result is logged.
                if (!config.debug()) return;
                if (ex != null) {
                    LOG.warning("Discord relay failed: " + ex);
                } else if (resp.statusCode() / 100 != 2) {
                    LOG.warning("Discord relay failed: HTTP " + resp.statusCode());
                }
            });
        } catch (Exception e) {
            // A malformed webhook URL throws while the request is built.
            if (config.debug()) LOG.warning("Discord relay failed: " + e);
        }
    }
}
