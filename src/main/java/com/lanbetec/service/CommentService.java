/*
 * Declares comment operations keyed by the acting user's id: creating, deleting, liking and
 * unliking, plus a paged per-post listing returned as a map rather than a list.
 */
package com.lanbetec.service;

import com.lanbetec.dto.CommentCreateRequest;
import com.lanbetec.entity.PostComment;

import java.util.Map;

public interface CommentService {

    PostComment createComment(Long userId, CommentCreateRequest request);

    void deleteComment(Long id, Long userId);

    Map<String, Object> getComments(Long postId, int page, int pageSize, Long currentUserId);

    void likeComment(Long commentId, Long userId);

    void unlikeComment(Long commentId, Long userId);
}
