/*
 * Keeps configuration entries in a map keyed by entry name. A later registration replaces an
 * earlier one unless the stored entry is locked. The typed getters all read through getValue and
 * return the caller's default when the key is absent, the stored value has another type, or
 * reading throws.
 */
package com.alibaba.motu.crashreporter;

import com.alibaba.motu.tbrest.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigStore<T extends ConfigStore.ConfigEntry> {

    Map<String, T> entries;

    /**
     * A lockable store uses a ConcurrentHashMap, which rejects null keys, so a null lookup there
     * throws and the typed getters fall back to their default.
     */
    ConfigStore(boolean lockable) {
        if (lockable) {
            entries = new ConcurrentHashMap<String, T>();
        } else {
            entries = new HashMap<String, T>();
        }
    }

    /**
     * 注册配置项；已存在且被锁定的同名配置项不会被覆盖
     */
    public void register(T entry) {
        // Entries with a null or blank name, or a null value, are dropped without any effect.
        if (entry == null) {
            return;
        }
        if (!StringUtils.isNotBlank(entry.name)) {
            return;
        }

        if (entry.value == null) {
            return;
        }

        ConfigEntry old = entries.get(entry.name);
        // A locked entry can never be replaced through register, while an unlocked one is simply
        // overwritten.
        if (old == null || (old != null && !old.locked)) {
            entries.put(entry.name, entry);
        }
    }

    /**
     * 获取boolean类型值
     */
    public boolean getBoolean(String key, boolean defaultVal) {
        try {
            Object value = getValue(key);
            // Only a real Boolean counts, so the string "true" returns defaultVal.
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        } catch (Exception e) {
        }
        return defaultVal;
    }

    /**
     * 获取int类型值
     */
    public int getInt(String key, int defaultVal) {
        try {
            Object value = getValue(key);
            if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof String) {
                // Numeric strings are parsed, so "42" gives 42, while "abc" throws
                // NumberFormatException, which is caught and yields defaultVal.
                return Integer.parseInt((String) value);
            }
        } catch (Exception e) {
        }
        return defaultVal;
    }

    /**
     * 获取String类型值
     */
    public String getString(String key, String defaultVal) {
        try {
            Object value = getValue(key);
            if (value instanceof String) {
                return (String) value;
            }
        } catch (Exception e) {
        }
        return defaultVal;
    }

    public Object getValue(String key) {
        ConfigEntry entry = entries.get(key);
        return entry != null ? entry.value : null;
    }

    public static class ConfigEntry {
        String name;
        Object value;
        boolean locked;

        public ConfigEntry(String name, Object value) {
            this(name, value, false);
        }

        ConfigEntry(String name, Object value, boolean locked) {
            this.name = name;
            this.value = value;
            this.locked = locked;
        }
    }

}
