/*
 * Holds one post: author, text, visibility, status and counters. It also carries an image list, a
 * tag list and two flags that describe a single viewer's relation to the post.
 */
package com.lanbetec.entity;

import java.util.Date;
import java.util.List;

/**
 * visibility: "public", "followers" or "private".
 * status: 1 normal, 0 deleted, 2 rejected.
 */
public class Post {
    private Long id;
    private Long userId;
    private String content;
    private String visibility;
    /**
     * Deleted and rejected posts keep their row, marked with status 0 or 2. Code that lists posts
     * therefore has to look at this field, not only at whether a row exists.
     */
    private Integer status;
    /**
     * likeCount and favoriteCount are kept on the post itself. PostLike and PostFavorite rows hold
     * the per-user records behind them.
     */
    private Integer likeCount;
    private Integer commentCount;
    private Integer favoriteCount;
    private Integer viewCount;
    private Date createdTime;
    private Date updatedTime;
    /**
     * Each PostImage carries its own urls and a sortOrder, so the images of a post have an order
     * that is independent of their image ids.
     */
    private List<PostImage> images;
    private List<Tag> tags;
    /**
     * A primitive boolean, so it reads false until set. It describes one viewer, not the post, and
     * the same is true of favorited.
     */
    private boolean liked;
    private boolean favorited;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getVisibility() { return visibility; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public Integer getLikeCount() { return likeCount; }
    public void setLikeCount(Integer likeCount) { this.likeCount = likeCount; }
    public Integer getCommentCount() { return commentCount; }
    public void setCommentCount(Integer commentCount) { this.commentCount = commentCount; }
    public Integer getFavoriteCount() { return favoriteCount; }
    public void setFavoriteCount(Integer favoriteCount) { this.favoriteCount = favoriteCount; }
    public Integer getViewCount() { return viewCount; }
    public void setViewCount(Integer viewCount) { this.viewCount = viewCount; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public Date getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(Date updatedTime) { this.updatedTime = updatedTime; }
    public List<PostImage> getImages() { return images; }
    public void setImages(List<PostImage> images) { this.images = images; }
    public List<Tag> getTags() { return tags; }
    public void setTags(List<Tag> tags) { this.tags = tags; }
    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    public boolean isFavorited() { return favorited; }
    public void setFavorited(boolean favorited) { this.favorited = favorited; }
}
