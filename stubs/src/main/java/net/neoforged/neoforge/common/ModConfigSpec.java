// Stands in for the host's ModConfigSpec.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/**
 * A config built from values with defaults and ranges. The file holds one "dotted.path = value" line per
 * value, after its comment lines; loading corrects missing or invalid entries to the default and writes the
 * file back.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /**
     * Returns a flat list in definition order, whereas NeoForge's getValues returns an
     * UnmodifiableConfig tree keyed by the dotted paths.
     */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This stub reads and rewrites the file itself in a plain line format, whereas NeoForge's spec
     * is handed a config that the loader reads and writes as TOML.
     */
    @Override
    public void load(Path file) {
        Map<String, String> raw = new HashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String text = line.trim();
                    int eq = text.indexOf('=');
                    if (text.isEmpty() || text.startsWith("#") || eq < 0) {
                        continue;
                    }
                    raw.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("could not read config " + file, e);
        }
        for (ConfigValue<?> value : values) {
            value.read(raw.get(String.join(".", value.getPath())));
        }
        this.file = file;
        this.loaded = true;
        save();
    }

    /** Writes every value to the loaded file; throws when the config has no file yet. */
    @Override
    public void save() {
        if (file == null) {
            throw new IllegalStateException("the config has not been loaded from a file");
        }
        List<String> lines = new ArrayList<>();
        for (ConfigValue<?> value : values) {
            for (String comment : value.comment) {
                lines.add("# " + comment);
            }
            lines.add(String.join(".", value.getPath()) + " = " + value.write());
            lines.add("");
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("could not save config " + file, e);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final List<String> comment;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(Builder builder, List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = builder.takeComment();
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * Before any load this stub returns the default, whereas NeoForge's ConfigValue.get throws
         * IllegalStateException while the config is not loaded.
         */
        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            if (!validator.test(value)) {
                throw new IllegalArgumentException("invalid value " + value + " for " + String.join(".", path));
            }
            this.value = value;
        }

        /** Saves the whole config this value belongs to. */
        public void save() {
            spec.save();
        }

        @SuppressWarnings("unchecked")
        void read(String text) {
            Object parsed = text == null ? null : parse(text);
            value = parsed != null && validator.test(parsed) ? (T) parsed : defaultValue;
        }

        /** Parses the file text the way the default value's type is written. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object parse(String text) {
            try {
                if (defaultValue instanceof Boolean) {
                    return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
                } else if (defaultValue instanceof Integer) {
                    return Integer.valueOf(text);
                } else if (defaultValue instanceof Long) {
                    return Long.valueOf(text);
                } else if (defaultValue instanceof Double) {
                    return Double.valueOf(text);
                } else if (defaultValue instanceof String) {
                    return unquote(text);
                } else if (defaultValue instanceof Enum<?> e) {
                    String name = unquote(text);
                    return name == null ? null : Enum.valueOf((Class) e.getDeclaringClass(), name);
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            return null;
        }

        String write() {
            if (value instanceof String || value instanceof Enum<?>) {
                return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            return String.valueOf(value);
        }

        private static String unquote(String text) {
            if (text.length() < 2 || !text.startsWith("\"") || !text.endsWith("\"")) {
                return null;
            }
            return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, List<String> path, boolean defaultValue) {
            super(builder, path, defaultValue, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, List<String> path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, List<String> path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Builder builder, List<String> path, T defaultValue) {
            super(builder, path, defaultValue, v -> v != null && v.getClass() == defaultValue.getDeclaringClass());
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public Builder push(String path) {
            // A comment given before push is dropped here and never saved, whereas NeoForge keeps
            // it and writes it as that section's comment.
            section.addAll(split(path));
            // A comment given before push describes the section, not the next value.
            takeComment();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > section.size()) {
                throw new IllegalArgumentException("cannot pop " + count + " of " + section);
            }
            for (int i = 0; i < count; i++) {
                section.remove(section.size() - 1);
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, fullPath(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, v -> v != null && defaultValue.getClass().isInstance(v));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(this, fullPath(path), defaultValue, validator));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, fullPath(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(this, fullPath(path), defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(section);
            full.addAll(split(path));
            return full;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        List<String> takeComment() {
            List<String> taken = comment;
            comment = List.of();
            return taken;
        }
    }
}
