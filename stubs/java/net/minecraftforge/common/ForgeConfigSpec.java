// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

/** The values and comments of one config file, read from and written to a night-config config once it is loaded. */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Loads the spec from a config: missing or invalid values get their defaults, comments are
     * written, and a file config that needed corrections is saved. Returns how many values were corrected.
     */
    public synchronized int setConfig(CommentedConfig config) {
        // Forge's own setConfig returns void; only this stub hands back the correction count.
        int corrected = 0;
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            Object fixed = value.correct(raw);
            if (fixed != raw) {
                config.set(value.path, fixed);
                corrected++;
            }
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        sectionComments.forEach(config::setComment);
        this.config = config;
        if (corrected > 0 && config instanceof FileConfig file) file.save();
        return corrected;
    }

    public void save() {
        CommentedConfig current = config;
        if (current == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        if (current instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            // Popping an empty path throws IndexOutOfBoundsException here, where Forge throws
            // IllegalArgumentException.
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, comment));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max, comment));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue, comment));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            // This stub reads the config on every call; Forge's ConfigValue caches the value until
            // the config is reloaded or set.
            CommentedConfig config = spec == null ? null : spec.config;
            if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            return read(config.get(path));
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            CommentedConfig config = spec == null ? null : spec.config;
            if (config == null) throw new IllegalStateException("Cannot set config value without assigned Config object present");
            config.set(path, write(value));
        }

        public void save() {
            spec.save();
        }

        /** The stored value itself when it is valid, a corrected value otherwise. */
        Object correct(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw) ? raw : write(defaultValue);
        }

        @SuppressWarnings("unchecked")
        T read(Object raw) {
            return (T) raw;
        }

        Object write(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        /** A number out of range is clamped into it; anything else becomes the default. */
        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number number)) return defaultValue;
            double value = number.doubleValue();
            if (value < min) return min;
            if (value > max) return max;
            return raw;
        }

        @Override
        Double read(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    /** Stored by constant name, read back in any letter case. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        Object correct(Object raw) {
            return read(raw) == null ? write(defaultValue) : raw;
        }

        @Override
        T read(Object raw) {
            for (T constant : defaultValue.getDeclaringClass().getEnumConstants())
                if (constant == raw || constant.name().equalsIgnoreCase(String.valueOf(raw))) return constant;
            return null;
        }

        @Override
        Object write(T value) {
            return value.name();
        }
    }
}
