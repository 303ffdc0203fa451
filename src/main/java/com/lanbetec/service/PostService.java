/*
 * Declares post operations for users and admins. User-facing methods take the acting user's id for
 * ownership checks or per-user state, and every list method takes page and pageSize and returns a
 * map. Admin methods act on a post id alone and cover soft and hard deletion, restoring, approving
 * and rejecting.
 */
package com.lanbetec.service;

import com.lanbetec.dto.PostCreateRequest;
import com.lanbetec.entity.Post;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface PostService {

    /**
     * Uploaded files travel alongside the request object, so a post and its images are created in
     * a single call; updatePost takes the same pair.
     */
    Post createPost(Long userId, PostCreateRequest request, MultipartFile[] files);

    Post findById(Long postId, Long currentUserId);

    void deletePost(Long postId, Long userId);

    void updatePost(Long postId, Long userId, PostCreateRequest request, MultipartFile[] files);

    Map<String, Object> getPublicPosts(int page, int pageSize, Long currentUserId);

    Map<String, Object> getMyPosts(Long userId, int page, int pageSize);

    Map<String, Object> getFollowingPosts(Long userId, int page, int pageSize);

    Map<String, Object> getUserPosts(Long targetUserId, Long currentUserId, int page, int pageSize);

    Map<String, Object> getFavoritePosts(Long userId, int page, int pageSize);

    Map<String, Object> getPostsByTag(Long tagId, int page, int pageSize, Long currentUserId);

    void likePost(Long postId, Long userId);

    void unlikePost(Long postId, Long userId);

    void favoritePost(Long postId, Long userId);

    void unfavoritePost(Long postId, Long userId);

    void incrementViewCount(Long postId);

    /**
     * status is an Integer rather than an int, so a caller can pass null; page and pageSize follow
     * the same convention as the user feeds.
     */
    Map<String, Object> getAllPostsAdmin(Integer status, int page, int pageSize);

    void deletePostAdmin(Long postId);

    void hardDeletePostAdmin(Long postId);

    void restorePostAdmin(Long postId);

    void approvePostAdmin(Long postId);

    void rejectPostAdmin(Long postId);
}
