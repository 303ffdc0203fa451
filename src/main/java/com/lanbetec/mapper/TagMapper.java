/*
 * MyBatis mapper for the tag table and the image_tag link table: tags are created, found by id or
 * name and deleted, and attached to or detached from images. Lookups run in both directions, from
 * an image to its tags and from a tag to its image ids.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Tag;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface TagMapper {
    @Select("SELECT * FROM tag WHERE id = #{id}")
    Tag findById(Long id);

    @Select("SELECT * FROM tag WHERE name = #{name}")
    Tag findByName(String name);

    @Select("SELECT * FROM tag ORDER BY id")
    List<Tag> findAll();

    @Insert("INSERT INTO tag (name) VALUES (#{name})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertTag(Tag tag);

    /**
     * Only the tag row is deleted; image_tag and post_tag rows naming it are not touched by this
     * statement.
     */
    @Delete("DELETE FROM tag WHERE id = #{id}")
    void deleteTag(Long id);

    @Select("SELECT t.* FROM tag t JOIN image_tag it ON it.tag_id = t.id WHERE it.image_id = #{imageId} ORDER BY t.id")
    List<Tag> findTagsByImageId(Long imageId);

    @Select("SELECT image_id FROM image_tag WHERE tag_id = #{tagId}")
    List<Long> findImageIdsByTagId(Long tagId);

    /**
     * INSERT IGNORE keeps a repeated attach of the same pair from raising a duplicate-key error.
     */
    @Insert("INSERT IGNORE INTO image_tag (image_id, tag_id) VALUES (#{imageId}, #{tagId})")
    void addTagToImage(@Param("imageId") Long imageId, @Param("tagId") Long tagId);

    @Delete("DELETE FROM image_tag WHERE image_id = #{imageId} AND tag_id = #{tagId}")
    void removeTagFromImage(@Param("imageId") Long imageId, @Param("tagId") Long tagId);
}
