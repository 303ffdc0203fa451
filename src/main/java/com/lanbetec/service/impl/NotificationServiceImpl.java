/*
 * Creates and manages per-user notifications stored through NotificationMapper. The four create
 * methods each build a notification of type comment, reply, like or follow for the recipient, and
 * skip it when the sender is the recipient. The listing, marking and deleting methods pass the
 * user id together with the notification id, so each change is keyed to both.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.Notification;
import com.lanbetec.mapper.NotificationMapper;
import com.lanbetec.service.NotificationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationServiceImpl implements NotificationService {
    
    @Autowired
    private NotificationMapper notificationMapper;

    @Override
    public void createCommentNotification(Long postOwnerId, Long senderId, Long postId, String content) {
        // 不给自己发通知
        if (postOwnerId.equals(senderId)) {
            return;
        }
        
        Notification notification = new Notification();
        notification.setUserId(postOwnerId);
        notification.setSenderId(senderId);
        notification.setType("comment");
        notification.setTargetId(postId);
        // The comment text is cut to at most 50 characters for the preview.
        notification.setContent(truncateContent(content, 50));
        notificationMapper.insert(notification);
    }

    @Override
    public void createReplyNotification(Long replyToUserId, Long senderId, Long commentId, String content) {
        // 不给自己发通知
        if (replyToUserId.equals(senderId)) {
            return;
        }
        
        Notification notification = new Notification();
        notification.setUserId(replyToUserId);
        notification.setSenderId(senderId);
        notification.setType("reply");
        // The target is the comment id, not the post id.
        notification.setTargetId(commentId);
        notification.setContent(truncateContent(content, 50));
        notificationMapper.insert(notification);
    }

    @Override
    public void createLikeNotification(Long postOwnerId, Long senderId, Long postId) {
        // 不给自己发通知
        if (postOwnerId.equals(senderId)) {
            return;
        }
        
        Notification notification = new Notification();
        notification.setUserId(postOwnerId);
        notification.setSenderId(senderId);
        notification.setType("like");
        notification.setTargetId(postId);
        notification.setContent("赞了你的动态");
        notificationMapper.insert(notification);
    }

    @Override
    public void createFollowNotification(Long followedUserId, Long followerId) {
        // 不给自己发通知
        if (followedUserId.equals(followerId)) {
            return;
        }
        
        Notification notification = new Notification();
        notification.setUserId(followedUserId);
        notification.setSenderId(followerId);
        notification.setType("follow");
        // The target id is the follower's own id, the same value as senderId.
        notification.setTargetId(followerId);
        notification.setContent("关注了你");
        notificationMapper.insert(notification);
    }

    @Override
    public Map<String, Object> getNotifications(Long userId, int page, int pageSize) {
        // page is 1-based: page 2 with pageSize 10 gives offset 10. total counts all of the user's
        // notifications, not only this page, so callers can work out the page count.
        int offset = (page - 1) * pageSize;
        List<Notification> list = notificationMapper.findByUserId(userId, offset, pageSize);
        long total = notificationMapper.countByUserId(userId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", list);
        result.put("total", total);
        return result;
    }

    @Override
    public long getUnreadCount(Long userId) {
        return notificationMapper.countUnread(userId);
    }

    @Override
    public void markAsRead(Long userId, Long id) {
        // The argument order is swapped: the mapper takes the notification id first and the user
        // id second.
        notificationMapper.markAsRead(id, userId);
    }

    @Override
    public void markAllAsRead(Long userId) {
        notificationMapper.markAllAsRead(userId);
    }

    @Override
    public void delete(Long userId, Long id) {
        // Same id-then-user order as markAsRead.
        notificationMapper.delete(id, userId);
    }

    @Override
    public void deleteAll(Long userId) {
        notificationMapper.deleteAll(userId);
    }
    
    private String truncateContent(String content, int maxLength) {
        if (content == null) return "";
        if (content.length() <= maxLength) return content;
        // Example: a 60-character comment returns its first 50 characters plus "...", 53 in all.
        // Null becomes an empty string, and text of 50 characters or fewer is returned unchanged.
        return content.substring(0, maxLength) + "...";
    }
}
