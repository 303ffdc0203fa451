/*
 * MyBatis mapper for the post_tag link: attach a tag to a post, clear a post's tags, list a post's
 * tags in tag id order, and page the public, status 1 posts carrying a tag, newest first. The
 * count uses the same join and filters as that page.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Post;
import com.lanbetec.entity.Tag;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PostTagMapper {
    /**
     * INSERT IGNORE turns errors such as a duplicate key on this pair into warnings, so re-adding
     * a tag does not throw for that reason.
     */
    @Insert("INSERT IGNORE INTO post_tag (post_id, tag_id) VALUES (#{postId}, #{tagId})")
    void insert(@Param("postId") Long postId, @Param("tagId") Long tagId);

    @Delete("DELETE FROM post_tag WHERE post_id = #{postId}")
    void deleteByPostId(Long postId);

    @Select("SELECT t.* FROM tag t JOIN post_tag pt ON pt.tag_id = t.id WHERE pt.post_id = #{postId} ORDER BY t.id")
    List<Tag> findTagsByPostId(Long postId);

    @Select("SELECT p.* FROM post p JOIN post_tag pt ON pt.post_id = p.id WHERE pt.tag_id = #{tagId} "
            + "AND p.status = 1 AND p.visibility = 'public' ORDER BY p.created_time DESC, p.id DESC "
            + "LIMIT #{offset}, #{pageSize}")
    List<Post> findPostsByTagId(@Param("tagId") Long tagId, @Param("offset") int offset,
                                @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM post p JOIN post_tag pt ON pt.post_id = p.id WHERE pt.tag_id = #{tagId} "
            + "AND p.status = 1 AND p.visibility = 'public'")
    long countPostsByTagId(Long tagId);
}
