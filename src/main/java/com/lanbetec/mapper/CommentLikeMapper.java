/*
 * Runs MyBatis SQL for comment likes: add one, find one by comment and user, list which of several
 * comments a user liked, and remove one.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.CommentLike;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface CommentLikeMapper {
    @Insert("INSERT INTO comment_like (comment_id, user_id) VALUES (#{commentId}, #{userId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(CommentLike like);

    /**
     * Returns a single object, so MyBatis throws if the pair has more than one row. At most one
     * like per comment and user is expected.
     */
    @Select("SELECT * FROM comment_like WHERE comment_id = #{commentId} AND user_id = #{userId}")
    CommentLike findByCommentIdAndUserId(@Param("commentId") Long commentId, @Param("userId") Long userId);

    /**
     * Builds IN (...) from commentIds. With ids 4, 9 and 15, of which only 9 is liked, it returns
     * [9]. commentIds must not be empty, because the IN list would then have no items and the SQL
     * would be invalid.
     */
    @Select("<script>SELECT comment_id FROM comment_like WHERE user_id = #{userId} AND comment_id IN "
            + "<foreach collection='commentIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    List<Long> findLikedCommentIds(@Param("userId") Long userId, @Param("commentIds") List<Long> commentIds);

    /**
     * Deleting a pair that has no row is not an error; it simply affects zero rows.
     */
    @Delete("DELETE FROM comment_like WHERE comment_id = #{commentId} AND user_id = #{userId}")
    void delete(@Param("commentId") Long commentId, @Param("userId") Long userId);
}
