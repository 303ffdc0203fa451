/*
 * Records one action by a user: who did it, a type code, a text description, and the client
 * address and browser string of the request.
 */
package com.lanbetec.entity;

import java.util.Date;

public class UserOperationLog {
    private Long id;
    private Long userId;
    /**
     * Stored as text beside userId, so the entry keeps the name as it was when the entry was
     * written.
     */
    private String username;
    private String opType;
    private String opDesc;
    private String ip;
    private String userAgent;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getOpType() { return opType; }
    public void setOpType(String opType) { this.opType = opType; }
    public String getOpDesc() { return opDesc; }
    public void setOpDesc(String opDesc) { this.opDesc = opDesc; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
