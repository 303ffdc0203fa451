/*
 * Implements comments on posts as a tree of root comments (null parentId) and replies carrying
 * their parent's id. Creating and deleting keep the post's comment counter in step, creating also
 * notifies the post author or the replied-to user, and likes are one row per user plus a counter
 * on the comment. Listing pages over root comments only, then attaches their replies and the
 * caller's likes using one batch query each.
 */
package com.lanbetec.service.impl;

import com.lanbetec.dto.CommentCreateRequest;
import com.lanbetec.entity.CommentLike;
import com.lanbetec.entity.Post;
import com.lanbetec.entity.PostComment;
import com.lanbetec.mapper.CommentLikeMapper;
import com.lanbetec.mapper.PostCommentMapper;
import com.lanbetec.mapper.PostMapper;
import com.lanbetec.service.CommentService;
import com.lanbetec.service.NotificationService;
import com.lanbetec.utils.XssUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommentServiceImpl implements CommentService {

    @Autowired
    private PostCommentMapper commentMapper;

    @Autowired
    private CommentLikeMapper commentLikeMapper;

    @Autowired
    private PostMapper postMapper;

    @Autowired
    private NotificationService notificationService;

    @Override
    @Transactional
    public PostComment createComment(Long userId, CommentCreateRequest request) {
        PostComment comment = new PostComment();
        comment.setPostId(request.getPostId());
        comment.setUserId(userId);
        comment.setParentId(request.getParentId());
        comment.setReplyToUserId(request.getReplyToUserId());

        // The sanitized text is both stored and passed into the notification.
        String content = XssUtil.sanitize(request.getContent());
        comment.setContent(content);

        // The reply notification below reads comment.getId() after this insert.
        commentMapper.insert(comment);

        // Raised for replies as well, so the post counter covers every comment, not only root
        // ones.
        postMapper.updateCommentCount(request.getPostId(), 1);

        // A root comment notifies the post's author, skipped if the post is not found; a reply
        // notifies replyToUserId only when the request sets one.
        if (request.getParentId() == null) {
            Post post = postMapper.findById(request.getPostId());
            if (post != null) {
                notificationService.createCommentNotification(
                        post.getUserId(), userId, request.getPostId(), content);
            }
        } else {
            if (request.getReplyToUserId() != null) {
                notificationService.createReplyNotification(
                        request.getReplyToUserId(), userId, comment.getId(), content);
            }
        }

        return comment;
    }

    @Override
    @Transactional
    public void deleteComment(Long id, Long userId) {
        PostComment comment = commentMapper.findById(id);
        // Only the author can delete; an unknown id or another user's id makes the call a silent
        // no-op. The row is soft-deleted and the post counter drops by one, while its replies stay
        // as they are.
        if (comment != null && comment.getUserId().equals(userId)) {
            commentMapper.softDelete(id);

            postMapper.updateCommentCount(comment.getPostId(), -1);
        }
    }

    @Override
    public Map<String, Object> getComments(Long postId, int page, int pageSize, Long currentUserId) {
        // page is 1-based: with size 10, page 1 gives offset 0 and page 3 gives offset 20. total
        // counts root comments only, matching what is paged.
        int offset = (page - 1) * pageSize;

        List<PostComment> rootComments = commentMapper.findRootComments(postId, offset, pageSize);
        long total = commentMapper.countRootComments(postId);

        if (!rootComments.isEmpty()) {
            List<Long> parentIds = rootComments.stream()
                    .map(PostComment::getId)
                    .collect(Collectors.toList());

            List<PostComment> allReplies = commentMapper.findRepliesByParentIds(parentIds);

            Map<Long, List<PostComment>> replyMap = allReplies.stream()
                    .collect(Collectors.groupingBy(PostComment::getParentId));

            List<Long> allCommentIds = new ArrayList<>(parentIds);
            allCommentIds.addAll(allReplies.stream()
                    .map(PostComment::getId)
                    .collect(Collectors.toList()));

            // Liked state for roots and replies comes from one query; with a null currentUserId
            // the set stays empty, so every comment reports liked as false.
            Set<Long> likedCommentIds = new HashSet<>();
            if (currentUserId != null && !allCommentIds.isEmpty()) {
                likedCommentIds = new HashSet<>(
                        commentLikeMapper.findLikedCommentIds(currentUserId, allCommentIds));
            }

            for (PostComment comment : rootComments) {
                List<PostComment> replies = replyMap.getOrDefault(comment.getId(), new ArrayList<>());
                comment.setReplies(replies);
                // replyCount is the number of replies loaded here, not a stored counter.
                comment.setReplyCount(replies.size());
                comment.setLiked(likedCommentIds.contains(comment.getId()));

                for (PostComment reply : replies) {
                    reply.setLiked(likedCommentIds.contains(reply.getId()));
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("list", rootComments);
        result.put("total", total);
        return result;
    }

    @Override
    @Transactional
    public void likeComment(Long commentId, Long userId) {
        // Liking again is a no-op: the existing-row check keeps likeCount at one per user.
        if (commentLikeMapper.findByCommentIdAndUserId(commentId, userId) == null) {
            CommentLike like = new CommentLike();
            like.setCommentId(commentId);
            like.setUserId(userId);
            commentLikeMapper.insert(like);

            commentMapper.updateLikeCount(commentId, 1);

        }
    }

    @Override
    @Transactional
    public void unlikeComment(Long commentId, Long userId) {
        // Mirrors likeComment: without a like row nothing happens, so likeCount only drops for a
        // like that existed.
        if (commentLikeMapper.findByCommentIdAndUserId(commentId, userId) != null) {
            commentLikeMapper.delete(commentId, userId);

            commentMapper.updateLikeCount(commentId, -1);
        }
    }
}
