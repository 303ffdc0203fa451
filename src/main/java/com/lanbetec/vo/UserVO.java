/*
 * Plain carrier of user fields with no password field, made of getters and setters only; nothing
 * is validated, and every field may be null.
 */
package com.lanbetec.vo;

import java.util.Date;

/**
 * A user without the password, for lists that leave the service.
 */
public class UserVO {
    private Long id;
    private String username;
    private String nickname;
    private String role;
    private String email;
    private String avatar;
    private Date createdTime;
    private Date updatedTime;
    /**
     * Integer, so it can be left unset. The admin tests treat 1 as active and 0 as deactivated.
     */
    private Integer status;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public Date getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(Date updatedTime) { this.updatedTime = updatedTime; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
}
