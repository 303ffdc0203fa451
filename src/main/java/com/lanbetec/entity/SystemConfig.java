/*
 * Holds one setting as a key, a text value and a configType string kept beside it.
 */
package com.lanbetec.entity;

import java.util.Date;

public class SystemConfig {
    private Long id;
    private String configKey;
    /**
     * Kept as a String whatever the setting is, so readers must parse numbers or flags themselves.
     */
    private String configValue;
    private String configType;
    private Date updatedTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getConfigKey() { return configKey; }
    public void setConfigKey(String configKey) { this.configKey = configKey; }
    public String getConfigValue() { return configValue; }
    public void setConfigValue(String configValue) { this.configValue = configValue; }
    public String getConfigType() { return configType; }
    public void setConfigType(String configType) { this.configType = configType; }
    public Date getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(Date updatedTime) { this.updatedTime = updatedTime; }
}
