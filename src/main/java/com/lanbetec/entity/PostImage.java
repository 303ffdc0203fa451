/*
 * Links an Image to a Post at a position in the post's order. It carries url fields alongside the
 * image id.
 */
package com.lanbetec.entity;

import java.util.Date;

public class PostImage {
    private Long id;
    private Long postId;
    /**
     * Id of the linked Image row. imageUrl and thumbnailUrl sit next to it as strings.
     */
    private Long imageId;
    private String imageUrl;
    private String thumbnailUrl;
    /**
     * Position within the post. Because it is an Integer, null means no position was given.
     */
    private Integer sortOrder;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getPostId() { return postId; }
    public void setPostId(Long postId) { this.postId = postId; }
    public Long getImageId() { return imageId; }
    public void setImageId(Long imageId) { this.imageId = imageId; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public Integer getSortOrder() { return sortOrder; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
