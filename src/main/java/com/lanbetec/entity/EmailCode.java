/*
 * One code sent to an email address. EmailCodeMapper accepts it only while expireTime is later
 * than the database clock.
 */
package com.lanbetec.entity;

import java.util.Date;

public class EmailCode {
    private Long id;
    private String email;
    private String code;
    /**
     * Compared with the database NOW(), not the application clock. deleteExpiredCodes drops rows
     * once this time has passed.
     */
    private Date expireTime;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public Date getExpireTime() { return expireTime; }
    public void setExpireTime(Date expireTime) { this.expireTime = expireTime; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
