/*
 * MyBatis mapper for posts: insert and edit, the public, per-author, following and admin lists,
 * counter updates and status changes. Each list has a count query with the same conditions, and
 * two of these pairs share the FOLLOWING or USER_PUBLIC fragment, so a page and its total agree.
 * Status is changed only by the dedicated update calls, while hardDelete removes the row outright.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Post;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * status: 1 normal, 0 deleted, 2 rejected. The public, following and user lists hold normal posts
 * only.
 */
@Mapper
public interface PostMapper {
    @Insert("INSERT INTO post (user_id, content, visibility) VALUES (#{userId}, #{content}, #{visibility})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(Post post);

    @Select("SELECT * FROM post WHERE id = #{id}")
    Post findById(Long id);

    /**
     * A null visibility keeps the stored one through IFNULL, but content is written as given, so a
     * null content is stored as null.
     */
    @Update("UPDATE post SET content = #{content}, visibility = IFNULL(#{visibility}, visibility) WHERE id = #{id}")
    void update(Post post);

    @Select("SELECT * FROM post WHERE status = 1 AND visibility = 'public' "
            + "ORDER BY created_time DESC, id DESC LIMIT #{offset}, #{pageSize}")
    List<Post> findPublicPosts(@Param("offset") int offset, @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM post WHERE status = 1 AND visibility = 'public'")
    long countPublicPosts();

    /**
     * status != 0 keeps rejected (2) posts in the author's own list while hiding deleted ones, and
     * no visibility filter applies.
     */
    @Select("SELECT * FROM post WHERE user_id = #{userId} AND status != 0 "
            + "ORDER BY created_time DESC, id DESC LIMIT #{offset}, #{pageSize}")
    List<Post> findByUserId(@Param("userId") Long userId, @Param("offset") int offset, @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM post WHERE user_id = #{userId} AND status != 0")
    long countByUserId(Long userId);

    /**
     * Interface fields are implicitly static final, so this is a constant shared by the following
     * feed and its count: normal public or followers-only posts by users the viewer follows.
     */
    String FOLLOWING = " FROM post p JOIN user_follow f ON f.following_id = p.user_id "
            + "WHERE f.follower_id = #{userId} AND p.status = 1 AND p.visibility IN ('public', 'followers')";

    @Select("SELECT p.*" + FOLLOWING + " ORDER BY p.created_time DESC, p.id DESC LIMIT #{offset}, #{pageSize}")
    List<Post> findFollowingPosts(@Param("userId") Long userId, @Param("offset") int offset,
                                  @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*)" + FOLLOWING)
    long countFollowingPosts(Long userId);

    /**
     * "followers" posts are included only when the viewer follows the author.
     */
    String USER_PUBLIC = " FROM post WHERE user_id = #{userId} AND status = 1 AND "
            + "<choose><when test='isFollowing'>visibility IN ('public', 'followers')</when>"
            + "<otherwise>visibility = 'public'</otherwise></choose>";

    @Select("<script>SELECT *" + USER_PUBLIC + " ORDER BY created_time DESC, id DESC LIMIT #{offset}, #{pageSize}</script>")
    List<Post> findUserPublicPosts(@Param("userId") Long userId, @Param("isFollowing") boolean isFollowing,
                                   @Param("offset") int offset, @Param("pageSize") int pageSize);

    @Select("<script>SELECT COUNT(*)" + USER_PUBLIC + "</script>")
    long countUserPublicPosts(@Param("userId") Long userId, @Param("isFollowing") boolean isFollowing);

    /**
     * A null status drops the condition and <where> then emits no WHERE at all, listing every post
     * whatever its status or visibility; status 2 lists only rejected posts.
     */
    @Select("<script>SELECT * FROM post<where><if test='status != null'>status = #{status}</if></where> "
            + "ORDER BY created_time DESC, id DESC LIMIT #{offset}, #{pageSize}</script>")
    List<Post> findAllAdmin(@Param("status") Integer status, @Param("offset") int offset,
                            @Param("pageSize") int pageSize);

    @Select("<script>SELECT COUNT(*) FROM post<where><if test='status != null'>status = #{status}</if></where></script>")
    long countAllAdmin(@Param("status") Integer status);

    /**
     * GREATEST keeps the counter from going negative: like_count 1 with delta -3 becomes 0, not
     * -2.
     */
    @Update("UPDATE post SET like_count = GREATEST(like_count + #{delta}, 0) WHERE id = #{id}")
    void updateLikeCount(@Param("id") Long id, @Param("delta") int delta);

    @Update("UPDATE post SET comment_count = GREATEST(comment_count + #{delta}, 0) WHERE id = #{id}")
    void updateCommentCount(@Param("id") Long id, @Param("delta") int delta);

    @Update("UPDATE post SET favorite_count = GREATEST(favorite_count + #{delta}, 0) WHERE id = #{id}")
    void updateFavoriteCount(@Param("id") Long id, @Param("delta") int delta);

    @Update("UPDATE post SET view_count = view_count + 1 WHERE id = #{id}")
    void incrementViewCount(Long id);

    @Update("UPDATE post SET status = 0 WHERE id = #{id}")
    void softDelete(Long id);

    @Update("UPDATE post SET status = 1 WHERE id = #{id}")
    void restore(Long id);

    @Update("UPDATE post SET status = 1 WHERE id = #{id}")
    void approve(Long id);

    @Update("UPDATE post SET status = 2 WHERE id = #{id}")
    void reject(Long id);

    /**
     * Only the post row is removed by this statement; rows in the other post tables are left to
     * their own deleteByPostId methods.
     */
    @Delete("DELETE FROM post WHERE id = #{id}")
    void hardDelete(Long id);
}
