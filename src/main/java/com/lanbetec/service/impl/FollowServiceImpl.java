/*
 * Follow service that keeps the user_follow table and follow notifications in step: following
 * inserts a row and notifies the followed user only when the pair is new, while unfollowing just
 * deletes the row. The list methods turn a 1-based page into a row offset and return a map with
 * the page under "list" and the full count under "total". getFollowStats reports both counts in
 * one map.
 */
package com.lanbetec.service.impl;

import com.lanbetec.mapper.UserFollowMapper;
import com.lanbetec.service.FollowService;
import com.lanbetec.service.NotificationService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FollowServiceImpl implements FollowService {

    @Autowired
    private UserFollowMapper userFollowMapper;

    @Autowired
    private NotificationService notificationService;

    @Override
    public void follow(Long userId, Long targetUserId) {
        // Following twice changes nothing and notifies once.
        if (userFollowMapper.findByFollowerAndFollowing(userId, targetUserId) == null) {
            userFollowMapper.insert(userId, targetUserId);
            notificationService.createFollowNotification(targetUserId, userId);
        }
    }

    @Override
    public void unfollow(Long userId, Long targetUserId) {
        // Deleting a pair that does not exist affects no rows and raises nothing; no notification
        // is sent or removed.
        userFollowMapper.delete(userId, targetUserId);
    }

    @Override
    public boolean isFollowing(Long userId, Long targetUserId) {
        return userFollowMapper.findByFollowerAndFollowing(userId, targetUserId) != null;
    }

    @Override
    public Map<String, Object> getFollowingList(Long userId, int page, int pageSize) {
        // Page 1 gives offset 0; page 3 with pageSize 20 gives offset 40, rows 41 to 60.
        int offset = (page - 1) * pageSize;
        Map<String, Object> result = new HashMap<>();
        result.put("list", userFollowMapper.findFollowing(userId, offset, pageSize));
        // total counts every follow by this user, not just the rows on this page.
        result.put("total", userFollowMapper.countFollowing(userId));
        return result;
    }

    @Override
    public Map<String, Object> getFollowerList(Long userId, int page, int pageSize) {
        int offset = (page - 1) * pageSize;
        Map<String, Object> result = new HashMap<>();
        result.put("list", userFollowMapper.findFollowers(userId, offset, pageSize));
        result.put("total", userFollowMapper.countFollowers(userId));
        return result;
    }

    @Override
    public Map<String, Object> getFollowStats(Long userId) {
        Map<String, Object> result = new HashMap<>();
        result.put("followingCount", userFollowMapper.countFollowing(userId));
        result.put("followerCount", userFollowMapper.countFollowers(userId));
        return result;
    }
}
