/*
 * One follow edge: followerId follows followingId. To read a user's followers, match on
 * followingId; to read who the user follows, match on followerId.
 */
package com.lanbetec.entity;

import java.util.Date;

public class UserFollow {
    private Long id;
    private Long followerId;
    private Long followingId;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getFollowerId() { return followerId; }
    public void setFollowerId(Long followerId) { this.followerId = followerId; }
    public Long getFollowingId() { return followingId; }
    public void setFollowingId(Long followingId) { this.followingId = followingId; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
