// Stands in for the host's Language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

// The loaded translations: a map from key to text; empty until a lang file is loaded.
public class Language {
    /**
     * Starts empty, unlike the host's default instance, which is filled from its built-in English
     * language file.
     */
    private static volatile Language instance = new Language(new HashMap<>());

    private final Map<String, String> storage;

    public Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    // Reads assets/<namespace>/lang/<code>.json from the class path into this language; false when absent.
    public boolean loadFromClasspath(String namespace, String code) {
        String path = "/assets/" + namespace + "/lang/" + code + ".json";
        try (InputStream in = Language.class.getResourceAsStream(path)) {
            if (in == null) {
                return false;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    storage.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return true;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void put(String key, String value) {
        storage.put(key, value);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
