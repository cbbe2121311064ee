/*
 * Keeps a per-server store of knowledge rows and a reinforcement score per gamemode and activity,
 * and uses both to steer NPCs. A live scan sets the detected gamemode and writes what it found
 * back as knowledge through teach, which also fires a learn event. retrieveContext ranks stored
 * rows against a query by keyword hits plus stored score. recordOutcome folds each success or
 * failure into both the NPC's own score map and a server-wide map, and chooseBestActivity reads
 * them back NPC first, so scores keyed under one gamemode are only consulted while that gamemode
 * stays detected.
 */
package com.valmedor.lcode.phantom.intelligence;

import com.valmedor.lcode.phantom.api.events.PhantomLearnEvent;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.valmedor.lcode.phantom.storage.SqliteStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

/**
 * The self-learning loop. Holds long-term knowledge (in SQLite), retrieves
 * relevant context for each thought, detects the active server gamemode, keeps
 * a reinforcement score for each activity, and writes back NPC experience after
 * every meaningful outcome.
 */
public final class KnowledgeEngine {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Captures the generic list type so Gson builds KnowledgeRow elements on import rather than
     * untyped maps.
     */
    private static final Type ROW_LIST =
            new TypeToken<List<SqliteStore.KnowledgeRow>>() { }.getType();

    private final PhantomConfig config;
    private final SqliteStore store;
    private final ServerScanner scanner = new ServerScanner();
    /**
     * Starts as "SMP", the same fallback the scanner reports, until scanAndAdapt runs; volatile so
     * a scan on one thread is seen by readers on others.
     */
    private volatile String detectedGamemode = "SMP";
    private volatile ServerScanner.ScanReport lastScan = null;

    /** server-scope reinforcement scores keyed by gamemode:activity */
    private final Map<String, Double> activityRewards = new ConcurrentHashMap<>();

    public KnowledgeEngine(PhantomConfig config, SqliteStore store) {
        this.config = config;
        this.store = store;
        seedGeneralBaseline();
    }

    /**
     * Writes two general baseline rows only when the query for this server's id comes back empty;
     * a SQLException is swallowed, so construction does not fail when the store throws.
     */
    private void seedGeneralBaseline() {
        try {
            if (store.queryKnowledge(config.serverId()).isEmpty()) {
                store.upsertKnowledge("general", "*", "survival_basics",
                        "Gather wood and stone, craft tools, eat food when hunger drops, avoid lava and cliffs.", 0.8);
                store.upsertKnowledge("general", "*", "chat_etiquette",
                        "Keep server chat casual, brief, friendly, and follow server rules.", 0.8);
            }
        } catch (SQLException ignored) { }
    }

    // ---------------- scanning & gamemode ----------------

    /** Run a live scan and record what was learned. */
    public ServerScanner.ScanReport scanAndAdapt() {
        ServerScanner.ScanReport report = scanner.scanLiveServer();
        // Both fields are set before the two teach calls, so readers see the new report and mode
        // even if writing the rows fails.
        this.lastScan = report;
        this.detectedGamemode = report.detectedGamemode();
        teach("server", "gamemode", "Detected gamemode: " + report.detectedGamemode()
                + "; mechanics: " + String.join(", ", report.detectedMechanics())
                + "; worlds: " + String.join(", ", report.worlds()), 0.9);
        // The count covers every plugin, but only the first 20 of the sorted list are named in the
        // row.
        teach("server", "plugins", "Active plugins (" + report.plugins().size() + "): "
                + report.plugins().stream().limit(20).collect(Collectors.joining(", ")), 0.75);
        return report;
    }

    public String detectedGamemode() { return detectedGamemode; }

    public ServerScanner.ScanReport lastScan() { return lastScan; }

    // ---------------- knowledge write/read ----------------

    public void teach(String scope, String topic, String content, double score) {
        // Any scope other than "general" in any letter case, including null, is stored as
        // "server"; general rows use the key "*" so every server shares them, server rows use this
        // server's id.
        String normScope = "general".equalsIgnoreCase(scope) ? "general" : "server";
        String serverKey = "general".equals(normScope) ? "*" : config.serverId();
        try {
            store.upsertKnowledge(normScope, serverKey, topic, content, score);
            // The event fires only after the upsert succeeds, and only when a Bukkit server
            // exists, so teach also runs with no server present.
            if (Bukkit.getServer() != null) {
                Bukkit.getPluginManager().callEvent(new PhantomLearnEvent(normScope, topic, content));
            }
        } catch (SQLException ignored) { }
    }

    /**
     * Returns the store's result, or false when the delete throws.
     */
    public boolean forget(String topic) {
        try { return store.deleteKnowledge(config.serverId(), topic); }
        catch (SQLException e) { return false; }
    }

    public void resetServerLearning() {
        // Clears only the server-wide reward map and this server's stored rows; each NPC's own
        // learnedScores are left untouched.
        activityRewards.clear();
        try { store.resetKnowledge(config.serverId()); } catch (SQLException ignored) { }
    }

    public List<SqliteStore.KnowledgeRow> allKnowledge() {
        // An empty list on SQLException lets retrieveContext and exportKnowledge proceed without
        // handling errors.
        try { return store.queryKnowledge(config.serverId()); } catch (SQLException e) { return List.of(); }
    }

    /**
     * Retrieve the most relevant knowledge rows for a query string, ranked by a
     * combination of keyword relevance and stored reliability score.
     */
    public String retrieveContext(String query, int limit) {
        // Null or blank queries return an empty string without reading the store.
        if (query == null || query.isBlank()) return "";
        // Splits on anything that is not a lowercase letter or digit and drops tokens under three
        // characters, so "Go mine diamonds!" yields {mine, diamonds}.
        Set<String> qTokens = Arrays.stream(query.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
                .filter(t -> t.length() >= 3).collect(Collectors.toSet());
        List<SqliteStore.KnowledgeRow> rows = allKnowledge();
        // Rows are sorted by descending relevance and cut to limit, which must not be negative
        // because Stream.limit rejects it.
        List<SqliteStore.KnowledgeRow> ranked = rows.stream()
                .sorted(Comparator.comparingDouble((SqliteStore.KnowledgeRow r) -> relevance(r, qTokens)).reversed())
                .limit(limit)
                .collect(Collectors.toList());
        // With no keyword hits at all, relevance equals the stored score, so the highest-scored
        // rows are still returned.
        return ranked.stream().map(r -> "[" + r.topic() + "] " + r.content())
                .collect(Collectors.joining(" | "));
    }

    private double relevance(SqliteStore.KnowledgeRow r, Set<String> qTokens) {
        String hay = (r.topic() + " " + r.content()).toLowerCase(Locale.ROOT);
        // Hits are plain substring tests, so "ore" also matches "more". Example: tokens {mine,
        // diamonds} against a row scored 0.8 whose text contains only "diamonds" give 1 × 1.5 +
        // 0.8 = 2.3.
        long hits = qTokens.stream().filter(hay::contains).count();
        return hits * 1.5 + r.score();
    }

    // ---------------- reinforcement / self-improvement ----------------

    /**
     * Record the outcome of an activity and update scores so the NPC gradually
     * prefers what works. Returns the new score.
     */
    public double recordOutcome(PhantomNpc npc, NpcActivity act, boolean success, String detail) {
        // Key is lowercase gamemode and activity, e.g. "skyblock:mine".
        String key = detectedGamemode.toLowerCase(Locale.ROOT) + ":" + act.name().toLowerCase(Locale.ROOT);
        double reward = success ? 1.0 : 0.0;
        // exponential moving average
        double alpha = 0.25;
        // The first outcome for a key is stored as the raw reward, 1.0 or 0.0; later ones move 25%
        // toward it, e.g. 1.0 followed by a failure gives 1.0 + 0.25 × (0 − 1) = 0.75, so scores
        // stay between 0 and 1.
        double updatedNpc = npc.learnedScores().merge(key, reward,
                (oldVal, r) -> oldVal + alpha * (r - oldVal));
        // The server-wide score moves more slowly at 15%: the same case gives 1.0 + 0.15 × (0 − 1)
        // = 0.85.
        activityRewards.merge(key, reward, (oldVal, r) -> oldVal + 0.15 * (r - oldVal));

        // The line, e.g. "OK FARM (detail)", goes into the NPC's experience list, which keeps only
        // the newest config.retentionMessages() entries.
        String exp = (success ? "OK " : "FAIL ") + act + " (" + detail + ")";
        npc.addExperience(exp, config.retentionMessages());
        return updatedNpc;
    }

    /** Pick the activity with the best current reinforcement score, with exploration noise. */
    public NpcActivity chooseBestActivity(PhantomNpc npc, Random rng) {
        // urgent survival overrides
        if (npc.hunger() <= 8 && npc.virtualInventory().getOrDefault("BREAD", 0) > 0) return NpcActivity.EAT;

        // Only these seven activities can be chosen past the hunger check; EAT comes solely from
        // that check.
        List<NpcActivity> pool = List.of(NpcActivity.WANDER, NpcActivity.EXPLORE, NpcActivity.MINE,
                NpcActivity.FARM, NpcActivity.FISH, NpcActivity.SOCIALIZE, NpcActivity.COMBAT);

        // epsilon-greedy exploration
        if (rng.nextDouble() < 0.25) return pool.get(rng.nextInt(pool.size()));

        // Starting at -1 lets the first candidate replace the WANDER default whenever its score
        // plus noise is above -1.
        NpcActivity best = NpcActivity.WANDER;
        double bestScore = -1;
        for (NpcActivity candidate : pool) {
            String key = detectedGamemode.toLowerCase(Locale.ROOT) + ":" + candidate.name().toLowerCase(Locale.ROOT);
            // Looks up the NPC's score first, then the server-wide score, then 0.5, so an untried
            // activity ranks in the middle.
            double score = npc.learnedScores().getOrDefault(key,
                    activityRewards.getOrDefault(key, 0.5));
            // small random noise
            score += rng.nextDouble() * 0.12;
            // Strict comparison means an exact tie keeps the earlier pool entry; the noise of up
            // to 0.12 lets a candidate within 0.12 of the leader overtake it.
            if (score > bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    // ---------------- import / export ----------------

    public Path exportKnowledge(Path outFile) throws IOException {
        List<SqliteStore.KnowledgeRow> rows = allKnowledge();
        // Files.writeString creates the file or truncates an existing one before writing.
        Files.writeString(outFile, GSON.toJson(rows), StandardCharsets.UTF_8);
        return outFile;
    }

    public int importKnowledge(Path inFile) throws IOException {
        String json = Files.readString(inFile, StandardCharsets.UTF_8);
        // Gson returns null for an empty file, which is handled below as zero rows.
        List<SqliteStore.KnowledgeRow> rows = GSON.fromJson(json, ROW_LIST);
        if (rows == null) return 0;
        int count = 0;
        for (SqliteStore.KnowledgeRow r : rows) {
            // Each row goes back through teach, so server rows are rebound to this server's id and
            // one learn event fires per row; the count includes rows whose upsert failed, because
            // teach swallows that error.
            teach(r.scope(), r.topic(), r.content(), r.score());
            count++;
        }
        return count;
    }
}
