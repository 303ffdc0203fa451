/*
 * Reads and writes key/value configuration rows through SystemConfigMapper, with typed lookups
 * layered on one string lookup. Every getter with a default goes through getValue(key) and uses
 * its default when that returns null. getNsfwConfig and updateNsfwConfig form a pair over the same
 * four "nsfw." rows: the read side returns short names such as "thresholdPorn", and the write side
 * accepts those same short names and adds the prefix back. The enabled default comes from the
 * gallery.nsfw.enabled property.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.SystemConfig;
import com.lanbetec.mapper.SystemConfigMapper;
import com.lanbetec.service.SystemConfigService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Settings stored as key/value rows. The NSFW settings live under the keys "nsfw.enabled",
 * "nsfw.thresholdPorn", "nsfw.thresholdHentai" and "nsfw.thresholdSexy".
 */
@Service
public class SystemConfigServiceImpl implements SystemConfigService {

    /**
     * Both NSFW methods join this prefix to short names, so the stored keys and the map keys they
     * exchange stay in step; changing it leaves existing rows unread.
     */
    private static final String NSFW_PREFIX = "nsfw.";

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    /**
     * Consulted only when no "nsfw.enabled" row exists; without the property it is false.
     */
    @Value("${gallery.nsfw.enabled:false}")
    private boolean nsfwEnabledDefault;

    @Override
    public String getValue(String key) {
        SystemConfig config = systemConfigMapper.findByKey(key);
        // A row that exists but holds a null value reads the same as a missing key, so the
        // default-taking variants fall back in both cases.
        return config != null ? config.getConfigValue() : null;
    }

    @Override
    public String getValue(String key, String defaultValue) {
        String value = getValue(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getValue(key);
        // Boolean.parseBoolean is true only for "true" in any case, so " TRUE " trims to true,
        // while a stored "yes" or "1" gives false rather than the default.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    @Override
    public double getDoubleValue(String key, double defaultValue) {
        String value = getValue(key);
        try {
            // Unlike the boolean case, unparseable text falls back: "0.8 " gives 0.8, "high" gives
            // defaultValue.
            return value != null ? Double.parseDouble(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void setValue(String type, String key, String value) {
        systemConfigMapper.upsert(type, key, value);
    }

    @Override
    public void setValue(String key, String value) {
        systemConfigMapper.upsert(null, key, value);
    }

    @Override
    public Map<String, String> getByPrefix(String prefix) {
        // LinkedHashMap keeps the mapper's row order; if a key came back twice, its last value
        // would win at its first position.
        Map<String, String> result = new LinkedHashMap<>();
        for (SystemConfig config : systemConfigMapper.findByPrefix(prefix)) {
            result.put(config.getConfigKey(), config.getConfigValue());
        }
        return result;
    }

    @Override
    public Map<String, Object> getNsfwConfig() {
        // With no rows stored, this yields enabled from the property plus 0.7, 0.7 and 0.9.
        Map<String, Object> config = new HashMap<>();
        config.put("enabled", getBooleanValue(NSFW_PREFIX + "enabled", nsfwEnabledDefault));
        config.put("thresholdPorn", getDoubleValue(NSFW_PREFIX + "thresholdPorn", 0.7));
        config.put("thresholdHentai", getDoubleValue(NSFW_PREFIX + "thresholdHentai", 0.7));
        config.put("thresholdSexy", getDoubleValue(NSFW_PREFIX + "thresholdSexy", 0.9));
        return config;
    }

    /**
     * Stores the keys that getNsfwConfig returns; other keys are ignored.
     */
    @Override
    public void updateNsfwConfig(Map<String, Object> config) {
        // Absent or null entries are skipped, so a partial map changes only the keys it carries.
        if (config.get("enabled") != null) {
            // String.valueOf stores Boolean.TRUE as "true" and 0.75 as "0.75"; a non-numeric
            // threshold is stored as sent and later reads back as its default.
            setValue("boolean", NSFW_PREFIX + "enabled", String.valueOf(config.get("enabled")));
        }
        for (String key : new String[] {"thresholdPorn", "thresholdHentai", "thresholdSexy"}) {
            if (config.get(key) != null) {
                setValue("double", NSFW_PREFIX + key, String.valueOf(config.get(key)));
            }
        }
    }
}
