/*
 * MyBatis mapper for post_like rows, one per user who liked a post: insert and delete a like, test
 * whether a user liked one post, and bulk-check which posts in a list the user liked. The like
 * counter on the post row is not touched here; PostMapper.updateLikeCount changes it.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.PostLike;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PostLikeMapper {
    @Insert("INSERT INTO post_like (post_id, user_id) VALUES (#{postId}, #{userId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(PostLike like);

    @Select("SELECT * FROM post_like WHERE post_id = #{postId} AND user_id = #{userId}")
    PostLike findByPostIdAndUserId(@Param("postId") Long postId, @Param("userId") Long userId);

    /**
     * postIds must be non-empty; posts the user has not liked are simply absent from the result.
     */
    @Select("<script>SELECT post_id FROM post_like WHERE user_id = #{userId} AND post_id IN "
            + "<foreach collection='postIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    List<Long> findLikedPostIds(@Param("userId") Long userId, @Param("postIds") List<Long> postIds);

    @Delete("DELETE FROM post_like WHERE post_id = #{postId} AND user_id = #{userId}")
    void delete(@Param("postId") Long postId, @Param("userId") Long userId);

    @Delete("DELETE FROM post_like WHERE post_id = #{postId}")
    void deleteByPostId(Long postId);
}
