// Stand-in for the Groq chat completions API, a Discord incoming webhook and the Minecraft profile
// and session services (not served here): only what LCodePhantom calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One HTTP server on 127.0.0.1 (port from the standin.services-port system property, 8765 by
 * default, 0 for any free port). Every answer is computed from its request.
 */
public final class OutsideServices {
    private static final String[] OPENERS = {"yeah", "lol", "ngl", "fr"};

    private final Host host;
    private final HttpServer server;
    private final List<String> discord = new CopyOnWriteArrayList<>();

    private OutsideServices(Host host, HttpServer server) {
        this.host = host;
        this.server = server;
    }

    /** Starts the server, prints its addresses and adds the console command `discord`. */
    public static OutsideServices start(Host host) {
        int port = Integer.getInteger("standin.services-port", 8765);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        OutsideServices s = new OutsideServices(host, server);
        server.createContext("/", s::handle);
        server.start();
        String url = s.url();
        host.out("Stand-in outside services at " + url + ": groq " + url + "/openai/v1/chat/completions, discord "
                + url + "/webhook/<id>/<token>, profiles and sessions " + url + " (console: discord lists what arrived)");
        host.addConsoleCommand("discord", words -> {
            if (s.discord.isEmpty()) host.console().sendMessage("[discord] nothing has arrived");
            for (String line : s.discord) host.console().sendMessage(line);
        });
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/chat/completions") && ex.getRequestMethod().equals("POST")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Any non-blank bearer key is accepted here, whereas the real Groq API answers 401
                // to keys it did not issue.
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                    answer(ex, 401, "{\"error\":{\"message\":\"Invalid API Key\"}}");
                    return;
                }
                answer(ex, 200, completion(body));
            } else if (path.startsWith("/webhook/") && ex.getRequestMethod().equals("POST")) {
                JsonObject post = JsonParser.parseString(body).getAsJsonObject();
                // A post without a username throws and gets 400 here, though a Discord webhook
                // accepts posts without one.
                String line = "[discord] " + post.get("username").getAsString() + ": " + post.get("content").getAsString();
                discord.add(line);
                host.out(line);
                answer(ex, 204, null);
            } else if (path.startsWith("/users/profiles/minecraft/")) {
                String name = path.substring("/users/profiles/minecraft/".length());
                // Every well-formed name exists here, with an id made from its bytes, while the
                // real profile service finds no profile for an unregistered name.
                if (!name.matches("\\w{3,16}")) {
                    answer(ex, 404, "{\"error\":\"Not Found\"}");
                    return;
                }
                JsonObject profile = new JsonObject();
                profile.addProperty("id", idOf(name));
                profile.addProperty("name", name);
                answer(ex, 200, profile.toString());
            } else if (path.startsWith("/session/minecraft/profile/")) {
                String name = nameOf(path.substring("/session/minecraft/profile/".length()));
                if (name == null) {
                    answer(ex, 404, "{\"error\":\"Not Found\"}");
                    return;
                }
                answer(ex, 200, session(name));
            } else {
                answer(ex, 404, "{\"error\":\"Not Found\"}");
            }
        } catch (RuntimeException e) {
            // A body that is not the JSON expected.
            answer(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /**
     * A short lowercase reply made of the words said in the last user message: the part after its
     * first ": " (as in "Steve said in chat: ...") or else the part in parentheses (the activity of
     * a spontaneous line), up to the first sentence end, opened with a word picked by the text.
     */
    private static String completion(String body) {
        JsonArray messages = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages");
        String said = "";
        for (var m : messages) {
            if (m.getAsJsonObject().get("role").getAsString().equals("user")) said = m.getAsJsonObject().get("content").getAsString();
        }
        int colon = said.indexOf(": ");
        int open = said.indexOf('(');
        int close = said.indexOf(')', open + 1);
        if (colon >= 0) said = said.substring(colon + 2);
        else if (open >= 0 && close > open) said = said.substring(open + 1, close);
        said = said.split("[.!]\\s")[0];
        List<String> words = new ArrayList<>();
        for (String w : said.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
            if (!w.isEmpty() && words.size() < 6) words.add(w);
        }
        // The reply is built from the request's own words rather than by a model, and the answer
        // holds only choices, without the id, model and usage fields Groq returns.
        String reply = OPENERS[Math.floorMod(said.hashCode(), OPENERS.length)] + " " + String.join(" ", words);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply.trim());
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject answer = new JsonObject();
        answer.add("choices", choices);
        return answer.toString();
    }

    /** The id is the name's bytes in hex, padded to 32 digits, so the session service can read it back. */
    private static String idOf(String name) {
        return String.format("%-32s", HexFormat.of().formatHex(name.getBytes(StandardCharsets.US_ASCII))).replace(' ', '0');
    }

    private static String nameOf(String id) {
        if (!id.matches("[0-9a-f]{32}")) return null;
        String name = new String(HexFormat.of().parseHex(id), StandardCharsets.US_ASCII).replace("\0", "");
        return name.matches("\\w{3,16}") ? name : null;
    }

    /** The profile with a textures property naming it and its skin URL, signed with a digest of the value. */
    private String session(String name) {
        JsonObject skin = new JsonObject();
        // This skin URL gets 404 from this server, unlike a real textures URL, which serves an
        // image.
        skin.addProperty("url", url() + "/textures/" + idOf(name));
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject decoded = new JsonObject();
        decoded.addProperty("profileId", idOf(name));
        decoded.addProperty("profileName", name);
        decoded.add("textures", textures);
        String value = Base64.getEncoder().encodeToString(decoded.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", value);
        try {
            // The real session service signs with its RSA key, but this digest checks against no
            // key.
            property.addProperty("signature", Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", idOf(name));
        profile.addProperty("name", name);
        profile.add("properties", properties);
        return profile.toString();
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
