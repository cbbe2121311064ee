// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A YAML document read with SnakeYAML; values are looked up by dotted path. */
public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    public static FileConfiguration load(File file) {
        FileConfiguration c = new FileConfiguration();
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath())) {
                c.read(new Yaml().load(r));
            } catch (IOException e) {
                // A read error throws here, where YamlConfiguration.loadConfiguration logs it and
                // returns an empty configuration.
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return c;
    }

    public static FileConfiguration load(InputStream in) {
        FileConfiguration c = new FileConfiguration();
        c.read(new Yaml().load(in));
        return c;
    }

    @SuppressWarnings("unchecked")
    private void read(Object loaded) {
        // A top level that is not a map is ignored and leaves the configuration empty, where
        // Bukkit reports an InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> m) root = (Map<String, Object>) m;
    }

    public Object get(String path) {
        Object cur = root;
        for (String key : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(key);
        }
        return cur;
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }
}
