/*
 * A message delivered to one user. It records who caused it, a type string and the id of the
 * object it concerns.
 */
package com.lanbetec.entity;

import java.util.Date;

/**
 * userId is the receiver; isRead is 0 or 1.
 */
public class Notification {
    private Long id;
    private Long userId;
    /**
     * The user whose action produced the notification, as opposed to userId.
     */
    private Long senderId;
    private String type;
    private Long targetId;
    private String content;
    /**
     * Kept as an Integer so the 0 or 1 column value passes through as is.
     */
    private Integer isRead;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getSenderId() { return senderId; }
    public void setSenderId(Long senderId) { this.senderId = senderId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Long getTargetId() { return targetId; }
    public void setTargetId(Long targetId) { this.targetId = targetId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Integer getIsRead() { return isRead; }
    public void setIsRead(Integer isRead) { this.isRead = isRead; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
