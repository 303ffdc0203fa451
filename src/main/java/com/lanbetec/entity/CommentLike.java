/*
 * One row for each comment a user has liked, pairing commentId with userId. CommentLikeMapper
 * inserts, finds, batch-checks and deletes these rows by that pair.
 */
package com.lanbetec.entity;

import java.util.Date;

public class CommentLike {
    private Long id;
    private Long commentId;
    private Long userId;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getCommentId() { return commentId; }
    public void setCommentId(Long commentId) { this.commentId = commentId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
