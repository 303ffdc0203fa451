/*
 * Declares per-user notifications: one creation method for each event kind (comment, reply, like,
 * follow), each taking receiver and sender ids, plus paged reading, unread counting, and read or
 * delete actions scoped by userId.
 */
package com.lanbetec.service;

import java.util.Map;

public interface NotificationService {

    void createCommentNotification(Long receiverId, Long senderId, Long postId, String content);

    void createReplyNotification(Long receiverId, Long senderId, Long commentId, String content);

    void createLikeNotification(Long receiverId, Long senderId, Long postId);

    void createFollowNotification(Long receiverId, Long senderId);

    Map<String, Object> getNotifications(Long userId, int page, int pageSize);

    long getUnreadCount(Long userId);

    void markAsRead(Long userId, Long notificationId);

    void markAllAsRead(Long userId);

    void delete(Long userId, Long notificationId);

    void deleteAll(Long userId);
}
