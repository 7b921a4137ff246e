// Stand-in for the Paper server API: a YAML configuration on snakeyaml, read and written by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    /** An absent or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(r);
            if (data instanceof Map<?, ?> m) c.root = copy(m);
        } catch (Exception e) {
            System.out.println("[SEVERE] Cannot load " + file + ": " + e);
        }
        return c;
    }

    private static Map<String, Object> copy(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Nested sections stay plain maps, so get on a section's path returns a Map, where Bukkit
        // returns a ConfigurationSection.
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> sub ? copy(sub) : v));
        return out;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // No parent folders are made, so a missing folder makes this throw, while Bukkit's save
        // creates them first.
        try (Writer w = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, w);
        }
    }

    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = m.get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); node.put(parts[i], next); }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]); else node.put(parts[parts.length - 1], value);
    }

    public int getInt(String path, int def)             { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def)    { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** The top-level keys; the stand-in has no deep listing. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(root.keySet()); }
}
