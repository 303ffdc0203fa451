/*
 * Holds one comment on a post. For display it also carries the replies under the comment, their
 * count and whether the viewer liked it.
 */
package com.lanbetec.entity;

import java.util.Date;
import java.util.List;

/**
 * Root comments have parentId null. status: 1 normal, 0 deleted.
 */
public class PostComment {
    private Long id;
    private Long postId;
    private Long userId;
    private Long parentId;
    /**
     * Kept apart from parentId, so a reply can sit under one root comment while being addressed to
     * a particular user.
     */
    private Long replyToUserId;
    private String content;
    /**
     * A counter on the comment. CommentLike rows record which users liked it.
     */
    private Integer likeCount;
    private Integer status;
    private Date createdTime;
    /**
     * A list of the same type, so a root comment can hold its replies inside one object.
     */
    private List<PostComment> replies;
    /**
     * A primitive int, so it reads 0 until set. It is kept apart from replies, so a count can be
     * shown without the list.
     */
    private int replyCount;
    /**
     * Reads false until set. It is per viewer, matching findLikedCommentIds, which returns liked
     * ids for one user.
     */
    private boolean liked;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getPostId() { return postId; }
    public void setPostId(Long postId) { this.postId = postId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public Long getReplyToUserId() { return replyToUserId; }
    public void setReplyToUserId(Long replyToUserId) { this.replyToUserId = replyToUserId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Integer getLikeCount() { return likeCount; }
    public void setLikeCount(Integer likeCount) { this.likeCount = likeCount; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public List<PostComment> getReplies() { return replies; }
    public void setReplies(List<PostComment> replies) { this.replies = replies; }
    public int getReplyCount() { return replyCount; }
    public void setReplyCount(int replyCount) { this.replyCount = replyCount; }
    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
}
