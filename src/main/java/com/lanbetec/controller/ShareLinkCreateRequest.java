/*
 * Carries the body of a share-link creation request. The fields mirror ShareLink, except that
 * targets arrive as numbers instead of one string.
 */
package com.lanbetec.controller;

import java.util.Date;
import java.util.List;

public class ShareLinkCreateRequest {
    private String type;
    private Long targetId;
    /**
     * Holds several ids where targetId holds one. ShareLink itself has only a string targetId.
     */
    private List<Long> targetIdList;
    private String password;
    private Date expireTime;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Long getTargetId() { return targetId; }
    public void setTargetId(Long targetId) { this.targetId = targetId; }
    public List<Long> getTargetIdList() { return targetIdList; }
    public void setTargetIdList(List<Long> targetIdList) { this.targetIdList = targetIdList; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Date getExpireTime() { return expireTime; }
    public void setExpireTime(Date expireTime) { this.expireTime = expireTime; }
}
