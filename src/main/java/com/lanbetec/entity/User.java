/*
 * Holds one account: login name, password hash, profile fields, role and status.
 */
package com.lanbetec.entity;

import java.util.Date;

/**
 * status: 1 active, 0 deactivated.
 */
public class User {
    private Long id;
    /**
     * The name that login looks up. It is also passed to generateToken for the issued token.
     */
    private String username;
    /**
     * Holds the encoded BCrypt hash, not the raw password. AuthController checks logins with
     * PasswordEncoder.matches against this value.
     */
    private String password;
    private String nickname;
    private String email;
    private String avatar;
    /**
     * Written into the login token next to the username.
     */
    private String role;
    /**
     * UserService.findByUsername returns only active users to login, so an account with status 0
     * cannot sign in.
     */
    private Integer status;
    private Date createdTime;
    private Date updatedTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public Date getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(Date updatedTime) { this.updatedTime = updatedTime; }
}
