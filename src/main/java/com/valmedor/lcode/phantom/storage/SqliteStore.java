/*
 * Keeps NPC state, a scored knowledge base and an audit log in one SQLite file, all through one
 * JDBC connection held in a field. The constructor opens the connection and creates the tables,
 * and every method that uses the connection is synchronized on the store, so calls from different
 * threads run one at a time. Each NPC is one row keyed by its uuid: plain values get their own
 * columns, and collections are Gson JSON text that saveNpc writes and loadAllNpcs parses back.
 * Knowledge rows are keyed by scope, server id and lowercased topic, and saving the same key again
 * blends the old and new scores. close and reopen bracket work on the database file itself, and
 * reopen swaps in a fresh connection.
 */
package com.valmedor.lcode.phantom.storage;

import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.NpcPersonality;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class SqliteStore implements AutoCloseable {

    /**
     * One Gson instance serves every call; the Type tokens keep generic element types, so numbers
     * in the JSON come back as Integer or Double as declared instead of Gson's default Double
     * values in an untyped map.
     */
    private static final Gson GSON = new Gson();
    private static final Type MAP_STR_INT = new TypeToken<Map<String, Integer>>(){}.getType();
    private static final Type MAP_STR_DBL = new TypeToken<Map<String, Double>>(){}.getType();
    private static final Type LIST_STR = new TypeToken<List<String>>(){}.getType();

    private final Path dbPath;
    /**
     * Not final because reopen assigns a new connection after close.
     */
    private Connection conn;

    /**
     * Loads the driver, connects, then creates the tables; a schema failure closes the connection
     * before the exception is passed on.
     */
    public SqliteStore(Path dbPath) throws SQLException {
        this.dbPath = dbPath;
        try {
            // A missing driver class is ignored here; DriverManager.getConnection then fails with
            // an SQLException if no driver accepts the sqlite URL.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ignored) {}
        // The absolute path keeps the database file the same even if the process working directory
        // changes.
        this.conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath());
        try {
            initSchema();
        } catch (SQLException e) {
            // The caller gets no store to close, so the connection is closed here.
            conn.close();
            throw e;
        }
    }

    public Path dbPath() { return dbPath; }

    private synchronized void initSchema() throws SQLException {
        try (Statement st = conn.createStatement()) {
            // WAL mode is stored in the database file and lets reads run while a write is in
            // progress; synchronous=NORMAL syncs to disk less often than FULL.
            st.execute("PRAGMA journal_mode=WAL;");
            st.execute("PRAGMA synchronous=NORMAL;");
            
            // name is UNIQUE besides the uuid key, so two NPCs with different uuids cannot share a
            // name.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS npcs (
                        uuid TEXT PRIMARY KEY,
                        name TEXT NOT NULL UNIQUE,
                        created_at TEXT NOT NULL,
                        skin_name TEXT,
                        skin_value TEXT,
                        skin_signature TEXT,
                        world_name TEXT NOT NULL,
                        x REAL NOT NULL,
                        y REAL NOT NULL,
                        z REAL NOT NULL,
                        yaw REAL NOT NULL,
                        pitch REAL NOT NULL,
                        health REAL NOT NULL,
                        hunger INTEGER NOT NULL,
                        xp_level INTEGER NOT NULL,
                        latency_ms INTEGER NOT NULL,
                        spawned INTEGER NOT NULL,
                        ai_enabled INTEGER NOT NULL,
                        activity TEXT NOT NULL,
                        schedule_rule TEXT NOT NULL,
                        personality_json TEXT NOT NULL,
                        inventory_json TEXT NOT NULL,
                        relationships_json TEXT NOT NULL,
                        objectives_json TEXT NOT NULL,
                        conversations_json TEXT NOT NULL,
                        experiences_json TEXT NOT NULL,
                        learned_scores_json TEXT NOT NULL
                    );
            """);

            // The UNIQUE triple is the conflict target that upsertKnowledge relies on to find an
            // existing row.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS knowledge (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        scope TEXT NOT NULL,
                        server_id TEXT NOT NULL,
                        topic TEXT NOT NULL,
                        content TEXT NOT NULL,
                        score REAL NOT NULL DEFAULT 0.5,
                        uses INTEGER NOT NULL DEFAULT 0,
                        updated_at TEXT NOT NULL,
                        UNIQUE(scope, server_id, topic)
                    );
            """);

            st.execute("""
                    CREATE TABLE IF NOT EXISTS audit_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        ts TEXT NOT NULL,
                        actor TEXT NOT NULL,
                        command TEXT NOT NULL,
                        outcome TEXT NOT NULL
                    );
            """);
        }
    }

    // --- NPC Persistence operations ---
    public synchronized void saveNpc(PhantomNpc npc) throws SQLException {
        // Inserts a new NPC or overwrites the row with the same uuid. created_at is not in the
        // update list, so the first saved creation time is kept. A different uuid with a name
        // already in use is not caught by ON CONFLICT(uuid) and raises an SQLException.
        String sql = """
                INSERT INTO npcs (
                    uuid, name, created_at, skin_name, skin_value, skin_signature,
                    world_name, x, y, z, yaw, pitch, health, hunger, xp_level, latency_ms,
                    spawned, ai_enabled, activity, schedule_rule,
                    personality_json, inventory_json, relationships_json,
                    objectives_json, conversations_json, experiences_json, learned_scores_json
                ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                ON CONFLICT(uuid) DO UPDATE SET
                    name=excluded.name, skin_name=excluded.skin_name, skin_value=excluded.skin_value,
                    skin_signature=excluded.skin_signature, world_name=excluded.world_name,
                    x=excluded.x, y=excluded.y, z=excluded.z, yaw=excluded.yaw, pitch=excluded.pitch,
                    health=excluded.health, hunger=excluded.hunger, xp_level=excluded.xp_level,
                    latency_ms=excluded.latency_ms, spawned=excluded.spawned, ai_enabled=excluded.ai_enabled,
                    activity=excluded.activity, schedule_rule=excluded.schedule_rule,
                    personality_json=excluded.personality_json, inventory_json=excluded.inventory_json,
                    relationships_json=excluded.relationships_json, objectives_json=excluded.objectives_json,
                    conversations_json=excluded.conversations_json, experiences_json=excluded.experiences_json,
                    learned_scores_json=excluded.learned_scores_json
                """;
        // Parameter indexes must follow the 27 columns in the INSERT list; shifting one would
        // write values into the wrong columns.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, npc.uuid().toString());
            ps.setString(2, npc.name());
            ps.setString(3, npc.createdAt().toString());
            ps.setString(4, npc.skinName());
            ps.setString(5, npc.skinValue());
            ps.setString(6, npc.skinSignature());
            ps.setString(7, npc.worldName());
            ps.setDouble(8, npc.x());
            ps.setDouble(9, npc.y());
            ps.setDouble(10, npc.z());
            ps.setFloat(11, npc.yaw());
            ps.setFloat(12, npc.pitch());
            ps.setDouble(13, npc.health());
            ps.setInt(14, npc.hunger());
            ps.setInt(15, npc.xpLevel());
            ps.setInt(16, npc.latencyMs());
            ps.setInt(17, npc.isSpawned() ? 1 : 0);
            ps.setInt(18, npc.isAiEnabled() ? 1 : 0);
            // The activity is stored by enum constant name; loadAllNpcs reads it back with
            // parseOrDefault, so an unknown name becomes WANDER.
            ps.setString(19, npc.activity().name());
            ps.setString(20, npc.scheduleRule());
            // Each collection is stored as JSON text. A null collection becomes the text null,
            // which loading reads back as null and skips.
            ps.setString(21, GSON.toJson(npc.personality()));
            ps.setString(22, GSON.toJson(npc.virtualInventory()));
            ps.setString(23, GSON.toJson(npc.relationships()));
            ps.setString(24, GSON.toJson(npc.objectives()));
            ps.setString(25, GSON.toJson(npc.conversations()));
            ps.setString(26, GSON.toJson(npc.experiences()));
            ps.setString(27, GSON.toJson(npc.learnedScores()));
            ps.executeUpdate();
        }
    }

    public synchronized List<PhantomNpc> loadAllNpcs() throws SQLException {
        List<PhantomNpc> list = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM npcs ORDER BY created_at ASC")) {
            while (rs.next()) {
                // A malformed uuid or created_at value throws out of the loop, so one bad row
                // stops the whole load.
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                String name = rs.getString("name");
                Instant created = Instant.parse(rs.getString("created_at"));
                NpcPersonality pers = GSON.fromJson(rs.getString("personality_json"), NpcPersonality.class);
                
                // The constructor takes the identity, location and personality; every other field
                // is set afterwards from its column.
                PhantomNpc npc = new PhantomNpc(uuid, name, created, rs.getString("world_name"),
                        rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                        rs.getFloat("yaw"), rs.getFloat("pitch"), pers);
                npc.setSkinData(rs.getString("skin_name"), rs.getString("skin_value"), rs.getString("skin_signature"));
                npc.setHealth(rs.getDouble("health"));
                npc.setHunger(rs.getInt("hunger"));
                npc.setXpLevel(rs.getInt("xp_level"));
                npc.setLatencyMs(rs.getInt("latency_ms"));
                npc.setSpawned(rs.getInt("spawned") == 1);
                npc.setAiEnabled(rs.getInt("ai_enabled") == 1);
                npc.setActivity(NpcActivity.parseOrDefault(rs.getString("activity"), NpcActivity.WANDER));
                npc.setScheduleRule(rs.getString("schedule_rule"));

                Map<String, Integer> inv = GSON.fromJson(rs.getString("inventory_json"), MAP_STR_INT);
                // Inventory and objectives are cleared before filling, so the stored values
                // replace whatever the new object started with. Relationships, conversations,
                // experiences and scores are added on top of the object's existing contents.
                if (inv != null) { npc.virtualInventory().clear(); npc.virtualInventory().putAll(inv); }

                Map<String, Integer> rel = GSON.fromJson(rs.getString("relationships_json"), MAP_STR_INT);
                if (rel != null) npc.relationships().putAll(rel);

                List<String> obj = GSON.fromJson(rs.getString("objectives_json"), LIST_STR);
                if (obj != null) { npc.objectives().clear(); npc.objectives().addAll(obj); }

                List<String> conv = GSON.fromJson(rs.getString("conversations_json"), LIST_STR);
                if (conv != null) npc.conversations().addAll(conv);

                List<String> exp = GSON.fromJson(rs.getString("experiences_json"), LIST_STR);
                if (exp != null) npc.experiences().addAll(exp);

                Map<String, Double> scores = GSON.fromJson(rs.getString("learned_scores_json"), MAP_STR_DBL);
                if (scores != null) npc.learnedScores().putAll(scores);

                list.add(npc);
            }
        }
        return list;
    }

    /**
     * Deleting a uuid that has no row changes nothing and raises no error.
     */
    public synchronized void deleteNpc(UUID uuid) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM npcs WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }

    // --- Knowledge and Scoring ---
    public synchronized void upsertKnowledge(String scope, String serverId, String topic, String content, double score) throws SQLException {
        // The first insert stores the score as given, with uses set to 1. Each later save of the
        // same key keeps 70% of the old score and adds 30% of the new one, then counts one more
        // use. For example, a stored 0.5 saved again with 1.0 becomes 0.35 + 0.3 = 0.65, and uses
        // goes from 1 to 2.
        String sql = """
                INSERT INTO knowledge (scope, server_id, topic, content, score, uses, updated_at)
                VALUES (?, ?, ?, ?, ?, 1, ?)
                ON CONFLICT(scope, server_id, topic) DO UPDATE SET
                    content=excluded.content,
                    score=MAX(0.0, MIN(1.0, (knowledge.score * 0.7) + (excluded.score * 0.3))),
                    uses=knowledge.uses + 1,
                    updated_at=excluded.updated_at
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, scope);
            ps.setString(2, serverId);
            // Topics are lowercased, so Mining and mining share one row; deleteKnowledge
            // lowercases the same way to match.
            ps.setString(3, topic.toLowerCase(Locale.ROOT));
            ps.setString(4, content);
            // The incoming score is clamped to 0..1 before the blend, so a value such as 1.4
            // counts as 1.0.
            ps.setDouble(5, Math.max(0.0, Math.min(1.0, score)));
            ps.setString(6, Instant.now().toString());
            ps.executeUpdate();
        }
    }

    public synchronized boolean deleteKnowledge(String serverId, String topic) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM knowledge WHERE topic = ? AND (server_id = ? OR scope = 'general')")) {
            ps.setString(1, topic.toLowerCase(Locale.ROOT));
            ps.setString(2, serverId);
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized void resetKnowledge(String serverId) throws SQLException {
        // Only the server_id column is matched, so general-scope rows saved under another server
        // id stay in place.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM knowledge WHERE server_id = ?")) {
            ps.setString(1, serverId);
            ps.executeUpdate();
        }
    }

    public record KnowledgeRow(String scope, String serverId, String topic, String content, double score, int uses) {}

    public synchronized List<KnowledgeRow> queryKnowledge(String serverId) throws SQLException {
        List<KnowledgeRow> out = new ArrayList<>();
        // Returns general rows from every server together with this server's own rows, highest
        // score first and ties broken by use count.
        String sql = "SELECT scope, server_id, topic, content, score, uses FROM knowledge WHERE scope = 'general' OR server_id = ? ORDER BY score DESC, uses DESC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, serverId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new KnowledgeRow(rs.getString("scope"), rs.getString("server_id"),
                            rs.getString("topic"), rs.getString("content"), rs.getDouble("score"), rs.getInt("uses")));
                }
            }
        }
        return out;
    }

    public synchronized void logAudit(String actor, String command, String outcome) {
        // A failed audit insert is swallowed, so logging never throws to the command that called
        // it and the entry is simply lost.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO audit_log (ts, actor, command, outcome) VALUES (?,?,?,?)")) {
            ps.setString(1, Instant.now().toString());
            ps.setString(2, actor);
            ps.setString(3, command);
            ps.setString(4, outcome);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Opens the database file again after close. Backup and restore close the store around their
     * file copies, because only closing writes the WAL into phantom.db and removes it, so the copy
     * holds every write and no WAL is later written back over a restored file.
     */
    public synchronized void reopen() throws SQLException {
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath());
        initSchema();
    }

    @Override
    public synchronized void close() throws SQLException {
        // The check lets close run more than once, and before a reopen, without failing on a
        // connection that is already closed.
        if (conn != null && !conn.isClosed()) {
            conn.close();
        }
    }
}
