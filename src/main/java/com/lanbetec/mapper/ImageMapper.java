/*
 * Runs MyBatis SQL for the image table. It covers single and batch lookups, listings by album,
 * owner, tag and keyword, a combined filtered search, admin paging with an optional owner filter,
 * and insert, update and delete.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Image;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ImageMapper {
    @Select("SELECT * FROM image WHERE id = #{id}")
    Image findById(Long id);

    @Select("SELECT * FROM image WHERE album_id = #{albumId} ORDER BY id")
    List<Image> findByAlbumId(Long albumId);

    @Select("SELECT * FROM image WHERE user_id = #{userId} ORDER BY id")
    List<Image> findByUserId(Long userId);

    /**
     * ids must not be empty, or the IN list has no items and the SQL is invalid. The results come
     * back in ascending id order, not in the order of ids.
     */
    @Select("<script>SELECT * FROM image WHERE id IN "
            + "<foreach collection='ids' item='id' open='(' separator=',' close=')'>#{id}</foreach> ORDER BY id</script>")
    List<Image> findByIds(@Param("ids") List<Long> ids);

    @Select("SELECT * FROM image ORDER BY id")
    List<Image> findAll();

    @Select("SELECT COUNT(*) FROM image")
    long countImages();

    /**
     * The keyword is wrapped in % on both sides, so it matches anywhere in the name or
     * description. Any % or _ inside the keyword also acts as a wildcard.
     */
    @Select("SELECT * FROM image WHERE original_name LIKE CONCAT('%', #{keyword}, '%') "
            + "OR description LIKE CONCAT('%', #{keyword}, '%') ORDER BY id")
    List<Image> searchByKeyword(String keyword);

    /**
     * Inner join, so only images with an image_tag row for this tag are returned.
     */
    @Select("SELECT i.* FROM image i JOIN image_tag it ON it.image_id = i.id WHERE it.tag_id = #{tagId} ORDER BY i.id")
    List<Image> findByTagId(Long tagId);

    /**
     * Every filter is optional; with tag ids an image matches when it carries any of them.
     */
    @Select("<script>SELECT * FROM image<where>"
            + "<if test='keyword != null and keyword != \"\"'>(original_name LIKE CONCAT('%', #{keyword}, '%') "
            + "OR description LIKE CONCAT('%', #{keyword}, '%'))</if>"
            + "<if test='tagIds != null and !tagIds.isEmpty()'> AND id IN (SELECT image_id FROM image_tag WHERE tag_id IN "
            + "<foreach collection='tagIds' item='t' open='(' separator=',' close=')'>#{t}</foreach>)</if>"
            + "<if test='albumId != null'> AND album_id = #{albumId}</if>"
            + "<if test='userId != null'> AND user_id = #{userId}</if>"
            + "</where> ORDER BY id DESC LIMIT #{offset}, #{pageSize}</script>")
    List<Image> searchImages(@Param("keyword") String keyword, @Param("tagIds") List<Long> tagIds,
                             @Param("albumId") Long albumId, @Param("userId") Long userId,
                             @Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * Pages one album in ascending id order, unlike searchImages and findAllPagedAdmin, which put
     * the highest id first. Offset 0 with pageSize 24 gives the first 24 images.
     */
    @Select("SELECT * FROM image WHERE album_id = #{albumId} ORDER BY id LIMIT #{offset}, #{pageSize}")
    List<Image> findImagesPaged(@Param("albumId") Long albumId, @Param("offset") int offset,
                                @Param("pageSize") int pageSize);

    /**
     * Counts with the same album filter as findImagesPaged, so pages can be derived from it. For
     * example, 50 images with pageSize 24 make 3 pages.
     */
    @Select("SELECT COUNT(*) FROM image WHERE album_id = #{albumId}")
    long countByAlbum(Long albumId);

    /**
     * With userId null the where tag emits nothing and every image is paged. With a userId, only
     * that owner's images are returned.
     */
    @Select("<script>SELECT * FROM image<where><if test='userId != null'>user_id = #{userId}</if></where> "
            + "ORDER BY id DESC LIMIT #{offset}, #{pageSize}</script>")
    List<Image> findAllPagedAdmin(@Param("offset") int offset, @Param("pageSize") int pageSize,
                                  @Param("userId") Long userId);

    /**
     * Uses the same optional filter as findAllPagedAdmin, so the count matches the rows that
     * method pages through.
     */
    @Select("<script>SELECT COUNT(*) FROM image<where><if test='userId != null'>user_id = #{userId}</if></where></script>")
    long countAllAdmin(@Param("userId") Long userId);

    /**
     * viewCount falls back to 0 when null, and the generated id is written back into image.id.
     * Tags are not stored by this statement.
     */
    @Insert("INSERT INTO image (filename, original_name, file_path, thumbnail_path, file_size, album_id, user_id, "
            + "view_count, description) VALUES (#{filename}, #{originalName}, #{filePath}, #{thumbnailPath}, "
            + "#{fileSize}, #{albumId}, #{userId}, IFNULL(#{viewCount}, 0), #{description})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertImage(Image image);

    /**
     * Sets only the non-null fields; the set tag drops the trailing comma. Because of this, no
     * field can be cleared to null here, and at least one of the three must be non-null or the SET
     * clause is empty.
     */
    @Update("<script>UPDATE image<set>"
            + "<if test='originalName != null'>original_name = #{originalName},</if>"
            + "<if test='description != null'>description = #{description},</if>"
            + "<if test='albumId != null'>album_id = #{albumId},</if>"
            + "</set> WHERE id = #{id}</script>")
    void updateImage(Image image);

    /**
     * Replaces the four file fields together, nulls included. Name, description, album and view
     * count stay as they were.
     */
    @Update("UPDATE image SET filename = #{filename}, file_path = #{filePath}, thumbnail_path = #{thumbnailPath}, "
            + "file_size = #{fileSize} WHERE id = #{id}")
    void updateImageFile(Image image);

    /**
     * Removes the row only. Files on disk and image_tag links are not handled by this statement.
     */
    @Delete("DELETE FROM image WHERE id = #{id}")
    void deleteImage(Long id);
}
