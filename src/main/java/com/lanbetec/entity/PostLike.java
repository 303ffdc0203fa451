/*
 * One row for each post a user has liked, pairing postId with userId. Post keeps the total in
 * likeCount and the viewer's state in liked.
 */
package com.lanbetec.entity;

import java.util.Date;

public class PostLike {
    private Long id;
    private Long postId;
    private Long userId;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getPostId() { return postId; }
    public void setPostId(Long postId) { this.postId = postId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
