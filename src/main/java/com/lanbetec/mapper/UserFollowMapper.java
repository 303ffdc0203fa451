/*
 * MyBatis mapper for user_follow rows, each a follower_id following a following_id: add and remove
 * a follow, test one pair, and page either direction with counts. The two list queries join the
 * user table on opposite columns and read only the listed user columns into UserVO, so password
 * and email are not loaded. FollowServiceImpl pairs each list with its count.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.UserFollow;
import com.lanbetec.vo.UserVO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserFollowMapper {
    /**
     * INSERT IGNORE lets a repeated follow pass without a duplicate-key error, though
     * FollowServiceImpl checks for the pair first.
     */
    @Insert("INSERT IGNORE INTO user_follow (follower_id, following_id) VALUES (#{followerId}, #{followingId})")
    void insert(@Param("followerId") Long followerId, @Param("followingId") Long followingId);

    @Delete("DELETE FROM user_follow WHERE follower_id = #{followerId} AND following_id = #{followingId}")
    void delete(@Param("followerId") Long followerId, @Param("followingId") Long followingId);

    /**
     * Returns null when the pair has no row, which FollowServiceImpl uses as its is-following
     * test.
     */
    @Select("SELECT * FROM user_follow WHERE follower_id = #{followerId} AND following_id = #{followingId}")
    UserFollow findByFollowerAndFollowing(@Param("followerId") Long followerId, @Param("followingId") Long followingId);

    /**
     * The users that userId follows, newest follow first.
     */
    @Select("SELECT u.id, u.username, u.nickname, u.avatar, u.role, u.status, u.created_time, u.updated_time "
            + "FROM user_follow f JOIN `user` u ON u.id = f.following_id WHERE f.follower_id = #{userId} "
            + "ORDER BY f.id DESC LIMIT #{offset}, #{pageSize}")
    List<UserVO> findFollowing(@Param("userId") Long userId, @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * The users that follow userId, newest follow first.
     */
    @Select("SELECT u.id, u.username, u.nickname, u.avatar, u.role, u.status, u.created_time, u.updated_time "
            + "FROM user_follow f JOIN `user` u ON u.id = f.follower_id WHERE f.following_id = #{userId} "
            + "ORDER BY f.id DESC LIMIT #{offset}, #{pageSize}")
    List<UserVO> findFollowers(@Param("userId") Long userId, @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * countFollowing counts rows where the user is the follower and pairs with findFollowing;
     * countFollowers pairs with findFollowers. Both count straight from user_follow without the
     * user join.
     */
    @Select("SELECT COUNT(*) FROM user_follow WHERE follower_id = #{userId}")
    long countFollowing(Long userId);

    @Select("SELECT COUNT(*) FROM user_follow WHERE following_id = #{userId}")
    long countFollowers(Long userId);
}
