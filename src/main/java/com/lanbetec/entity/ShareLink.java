/*
 * Holds one share link: what it points at, the code used to open it, an optional password and
 * expiry, the creator, and whether it is still enabled.
 */
package com.lanbetec.entity;

import java.util.Date;

/**
 * type "album", "image" or "images" (targetId then holds comma-separated image ids).
 * status: 0 active, 1 disabled.
 */
public class ShareLink {
    private Long id;
    private String type;
    /**
     * A String, not a Long, so the images type can store ids such as 3,7,12 in one value. For
     * album and image it holds a single id as text.
     */
    private String targetId;
    private String code;
    private String password;
    private Date expireTime;
    private Long createdBy;
    private Date createdTime;
    /**
     * Here 0 means active, the reverse of User, where 1 is active.
     */
    private Integer status;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Date getExpireTime() { return expireTime; }
    public void setExpireTime(Date expireTime) { this.expireTime = expireTime; }
    public Long getCreatedBy() { return createdBy; }
    public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
}
