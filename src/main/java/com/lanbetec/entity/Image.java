/*
 * Holds one uploaded image row: the stored file name and paths, the name given by the uploader,
 * size, album, owner, view count and description. It also has a tag list that no ImageMapper
 * insert or update writes.
 */
package com.lanbetec.entity;

import java.util.Date;
import java.util.List;

public class Image {
    private Long id;
    /**
     * The stored name. originalName keeps the uploader's name, and keyword searches match against
     * originalName, not this field.
     */
    private String filename;
    private String originalName;
    /**
     * updateImageFile changes filePath together with filename, thumbnailPath and fileSize, so
     * these four fields always move as one set.
     */
    private String filePath;
    private String thumbnailPath;
    private Long fileSize;
    private Long albumId;
    private Long userId;
    /**
     * insertImage stores 0 when this is null, through IFNULL.
     */
    private Integer viewCount;
    /**
     * Keyword searches match this field alongside originalName. updateImage leaves it unchanged
     * when it is null.
     */
    private String description;
    private Date createdTime;
    /**
     * Not written by insertImage or updateImage. Tag links live in the image_tag table, which
     * findByTagId and searchImages join.
     */
    private List<Tag> tags;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getOriginalName() { return originalName; }
    public void setOriginalName(String originalName) { this.originalName = originalName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }
    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
    public Long getAlbumId() { return albumId; }
    public void setAlbumId(Long albumId) { this.albumId = albumId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Integer getViewCount() { return viewCount; }
    public void setViewCount(Integer viewCount) { this.viewCount = viewCount; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public List<Tag> getTags() { return tags; }
    public void setTags(List<Tag> tags) { this.tags = tags; }
}
