/*
 * MyBatis mapper for the images attached to posts, each row holding an image id, image and
 * thumbnail URLs and a sort_order. Reads order by sort_order and then id, so images with equal
 * sort_order come back in id order.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.PostImage;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PostImageMapper {
    @Insert("INSERT INTO post_image (post_id, image_id, image_url, thumbnail_url, sort_order) "
            + "VALUES (#{postId}, #{imageId}, #{imageUrl}, #{thumbnailUrl}, #{sortOrder})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(PostImage postImage);

    @Select("SELECT * FROM post_image WHERE post_id = #{postId} ORDER BY sort_order, id")
    List<PostImage> findByPostId(Long postId);

    /**
     * Rows of all the given posts come mixed in one sort_order sequence rather than grouped by
     * post; postIds must be non-empty.
     */
    @Select("<script>SELECT * FROM post_image WHERE post_id IN "
            + "<foreach collection='postIds' item='id' open='(' separator=',' close=')'>#{id}</foreach> "
            + "ORDER BY sort_order, id</script>")
    List<PostImage> findByPostIds(@Param("postIds") List<Long> postIds);

    @Delete("DELETE FROM post_image WHERE id = #{id}")
    void deleteById(Long id);

    @Delete("DELETE FROM post_image WHERE post_id = #{postId}")
    void deleteByPostId(Long postId);
}
