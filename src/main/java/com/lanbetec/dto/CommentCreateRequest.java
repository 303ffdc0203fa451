/*
 * Request body for posting a comment or a reply. The fields map onto PostComment.
 */
package com.lanbetec.dto;

public class CommentCreateRequest {
    private Long postId;
    /**
     * Left null for a top-level comment, since PostComment treats a null parentId as a root.
     */
    private Long parentId;
    private Long replyToUserId;
    private String content;

    public Long getPostId() { return postId; }
    public void setPostId(Long postId) { this.postId = postId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public Long getReplyToUserId() { return replyToUserId; }
    public void setReplyToUserId(Long replyToUserId) { this.replyToUserId = replyToUserId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
