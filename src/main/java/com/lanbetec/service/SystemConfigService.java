/*
 * Declares string key/value settings with typed reads that fall back to a caller-given default,
 * lookup by key prefix, and a grouped read and update of NSFW settings as maps.
 */
package com.lanbetec.service;

import java.util.Map;

public interface SystemConfigService {

    String getValue(String key);

    String getValue(String key, String defaultValue);

    boolean getBooleanValue(String key, boolean defaultValue);

    double getDoubleValue(String key, double defaultValue);

    void setValue(String type, String key, String value);

    void setValue(String key, String value);

    Map<String, String> getByPrefix(String prefix);

    Map<String, Object> getNsfwConfig();

    void updateNsfwConfig(Map<String, Object> config);
}
