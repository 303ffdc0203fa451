/*
 * Declares follow links between two user ids: adding, removing and testing one, plus paged
 * following and follower lists and per-user statistics returned as maps.
 */
package com.lanbetec.service;

import java.util.Map;

public interface FollowService {

    void follow(Long userId, Long targetUserId);

    void unfollow(Long userId, Long targetUserId);

    boolean isFollowing(Long userId, Long targetUserId);

    Map<String, Object> getFollowingList(Long userId, int page, int pageSize);

    Map<String, Object> getFollowerList(Long userId, int page, int pageSize);

    Map<String, Object> getFollowStats(Long userId);
}
