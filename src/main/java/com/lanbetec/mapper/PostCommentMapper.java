/*
 * MyBatis mapper for post comments, kept as a two-level tree: root comments have a null parent_id
 * and are paged per post, and the replies under a page's roots are fetched in one query. Removing
 * a single comment is a soft delete that sets status 0, and like_count moves by signed deltas.
 * deleteByPostId clears a post's comments and their likes in one multi-table statement.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.PostComment;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * status: 1 normal, 0 deleted; the lists skip deleted comments.
 */
@Mapper
public interface PostCommentMapper {
    @Insert("INSERT INTO post_comment (post_id, user_id, parent_id, reply_to_user_id, content) "
            + "VALUES (#{postId}, #{userId}, #{parentId}, #{replyToUserId}, #{content})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(PostComment comment);

    @Select("SELECT * FROM post_comment WHERE id = #{id}")
    PostComment findById(Long id);

    @Select("SELECT * FROM post_comment WHERE post_id = #{postId} AND parent_id IS NULL AND status = 1 "
            + "ORDER BY created_time DESC, id DESC LIMIT #{offset}, #{pageSize}")
    List<PostComment> findRootComments(@Param("postId") Long postId, @Param("offset") int offset,
                                       @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM post_comment WHERE post_id = #{postId} AND parent_id IS NULL AND status = 1")
    long countRootComments(Long postId);

    /**
     * parentIds must hold at least one id, since an empty list renders an empty IN list; replies
     * come oldest first, the reverse of the root comment order.
     */
    @Select("<script>SELECT * FROM post_comment WHERE status = 1 AND parent_id IN "
            + "<foreach collection='parentIds' item='id' open='(' separator=',' close=')'>#{id}</foreach> "
            + "ORDER BY created_time, id</script>")
    List<PostComment> findRepliesByParentIds(@Param("parentIds") List<Long> parentIds);

    @Update("UPDATE post_comment SET status = 0 WHERE id = #{id}")
    void softDelete(Long id);

    /**
     * GREATEST floors the count at zero: like_count 0 with delta -1 stays 0.
     */
    @Update("UPDATE post_comment SET like_count = GREATEST(like_count + #{delta}, 0) WHERE id = #{id}")
    void updateLikeCount(@Param("id") Long id, @Param("delta") int delta);

    /**
     * Removes the post's comments together with their likes.
     */
    @Delete("DELETE c, l FROM post_comment c LEFT JOIN comment_like l ON l.comment_id = c.id WHERE c.post_id = #{postId}")
    void deleteByPostId(Long postId);
}
