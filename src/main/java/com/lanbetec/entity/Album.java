/*
 * Holds one album row. Albums form a tree per user through parentId, and AlbumMapper reads and
 * writes these fields.
 */
package com.lanbetec.entity;

import java.util.Date;

/**
 * parentId 0 marks a root album.
 */
public class Album {
    private Long id;
    private String name;
    private String description;
    /**
     * Owner of the album. AlbumMapper scopes its child and name lookups by this id, so those
     * lookups for one user never return another user's albums.
     */
    private Long userId;
    private Long parentId;
    /**
     * Stored as a number, not a path. After insert, updateCoverImage is the only mapper statement
     * that changes it, because updateAlbum leaves cover_image alone.
     */
    private Long coverImage;
    private Date createdTime;
    private Date updatedTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public Long getCoverImage() { return coverImage; }
    public void setCoverImage(Long coverImage) { this.coverImage = coverImage; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public Date getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(Date updatedTime) { this.updatedTime = updatedTime; }
}
