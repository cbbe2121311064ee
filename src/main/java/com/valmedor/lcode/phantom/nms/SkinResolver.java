/*
 * Resolves a player name to signed skin textures in two chained HTTP steps. The profile service
 * turns the name into an id and a canonical spelling, and the session service then returns that
 * id's properties. parseSkin picks out the textures entry. Every step runs on HTTP client threads,
 * and the cache map is the only state shared between concurrent lookups.
 */
package com.valmedor.lcode.phantom.nms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up a player name's signed skin textures on the profile and session services, off the
 * main thread. Successful lookups are cached by lowercase name for the life of the plugin.
 */
public final class SkinResolver {

    /** The resolved account name (as the profile service spells it) with its textures property. */
    public record Skin(String username, String value, String signature) {
    }

    private final boolean enabled;
    private final String profileApi;
    private final String sessionApi;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * A concurrent map, because lookups are stored from HTTP client threads while new lookups may
     * read it from any thread.
     */
    private final Map<String, Skin> cache = new ConcurrentHashMap<>();

    /**
     * When disabled, no request is ever made and every lookup completes with null. The base
     * addresses can be pointed elsewhere with the lcodephantom.profile-api and
     * lcodephantom.session-api system properties.
     */
    public SkinResolver(boolean enabled) {
        this.enabled = enabled;
        // The system properties are read once at construction, so changing them later has no
        // effect on this instance.
        this.profileApi = System.getProperty("lcodephantom.profile-api", "https://api.mojang.com");
        this.sessionApi = System.getProperty("lcodephantom.session-api", "https://sessionserver.mojang.com");
    }

    public int cacheSize() {
        return cache.size();
    }

    /**
     * Completes with null when disabled or when the name cannot be resolved. The future is
     * completed on an HTTP client thread, so callers must hop back to the main thread before
     * touching the server.
     */
    public CompletableFuture<Skin> resolveAsync(String username) {
        if (!enabled) {
            return CompletableFuture.completedFuture(null);
        }
        // Lowercasing with the root locale makes "Steve" and "STEVE" share one cache entry, and
        // keeps the key the same whatever the server's default locale is.
        String key = username.toLowerCase(Locale.ROOT);
        Skin cached = cache.get(key);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(profileApi + "/users/profiles/minecraft/" + username))
                    .GET()
                    .build();
            // Any exception along the chain, such as a network failure, a JSON body without the
            // expected fields or a bad session URI, ends in exceptionally and becomes a null
            // result rather than a failed future.
            return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenCompose(this::fetchTextures)
                    .thenApply(skin -> {
                        // Only hits are cached, so a name that failed to resolve is asked again on
                        // the next call.
                        if (skin != null) cache.put(key, skin);
                        return skin;
                    })
                    .exceptionally(ex -> null);
        } catch (IllegalArgumentException e) {
            // A name that cannot form a valid URI cannot be resolved.
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Takes the {id, name} profile answer and asks the session service for its properties. */
    private CompletableFuture<Skin> fetchTextures(HttpResponse<String> profileResp) {
        // An unknown name answers 204 or 404 instead of 200.
        if (profileResp.statusCode() != 200) {
            // A null here flows through thenApply unchanged, so nothing is cached and the caller
            // sees null.
            return CompletableFuture.completedFuture(null);
        }
        JsonObject profile = JsonParser.parseString(profileResp.body()).getAsJsonObject();
        String id = profile.get("id").getAsString();
        // The cached Skin keeps the profile service's spelling, so asking for "steve" can yield
        // the username "Steve".
        String name = profile.get("name").getAsString();
        // The unsigned=false query asks the session service to include signatures, which parseSkin
        // reads from the textures property.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(sessionApi + "/session/minecraft/profile/" + id + "?unsigned=false"))
                .GET()
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> parseSkin(name, resp));
    }

    private static Skin parseSkin(String name, HttpResponse<String> sessionResp) {
        if (sessionResp.statusCode() != 200) {
            return null;
        }
        JsonObject session = JsonParser.parseString(sessionResp.body()).getAsJsonObject();
        // Only the first property named textures is used; others are skipped.
        for (JsonElement el : session.getAsJsonArray("properties")) {
            JsonObject prop = el.getAsJsonObject();
            if ("textures".equals(prop.get("name").getAsString())) {
                return new Skin(name, prop.get("value").getAsString(), prop.get("signature").getAsString());
            }
        }
        // A session answer without a textures property resolves to null, just like an unknown
        // name.
        return null;
    }
}
