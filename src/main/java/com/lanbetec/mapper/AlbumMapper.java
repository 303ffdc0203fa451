/*
 * Runs MyBatis SQL for the album table. It covers lookups by id, owner and parent, a name check
 * within one parent, admin paging and counts, and insert, update and delete.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Album;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * A null parentId stands for 0, the root.
 */
@Mapper
public interface AlbumMapper {
    @Select("SELECT * FROM album WHERE id = #{id}")
    Album findById(Long id);

    @Select("SELECT * FROM album WHERE user_id = #{userId} ORDER BY id")
    List<Album> findByUserId(Long userId);

    /**
     * Unlike findByParentIdAndName, this query does not turn a null parentId into 0. In SQL,
     * parent_id = NULL matches no rows, so callers must pass 0 for root albums.
     */
    @Select("SELECT * FROM album WHERE parent_id = #{parentId} AND user_id = #{userId} ORDER BY id")
    List<Album> findByParentIdAndUserId(@Param("parentId") Long parentId, @Param("userId") Long userId);

    /**
     * Not limited to one owner, so it returns child albums whatever their user_id.
     */
    @Select("SELECT * FROM album WHERE parent_id = #{parentId}")
    List<Album> findByParentId(Long parentId);

    /**
     * Returns a list instead of a single album, so a caller can test whether a name is taken by
     * checking for an empty result.
     */
    @Select("SELECT * FROM album WHERE parent_id = IFNULL(#{parentId}, 0) AND name = #{name} AND user_id = #{userId}")
    List<Album> findByParentIdAndName(@Param("parentId") Long parentId, @Param("name") String name,
                                      @Param("userId") Long userId);

    @Select("SELECT * FROM album ORDER BY id")
    List<Album> findAll();

    @Select("SELECT COUNT(*) FROM album")
    long countAlbums();

    /**
     * MySQL LIMIT offset, count. With offset 40 and pageSize 20 it returns the 41st to 60th
     * albums, highest id first. countAllAdmin runs the same count as countAlbums.
     */
    @Select("SELECT * FROM album ORDER BY id DESC LIMIT #{offset}, #{pageSize}")
    List<Album> findAllPagedAdmin(@Param("offset") int offset, @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM album")
    long countAllAdmin();

    /**
     * IFNULL stores a null parentId as 0, matching the root rule. useGeneratedKeys writes the new
     * row id back into album.id.
     */
    @Insert("INSERT INTO album (name, description, user_id, parent_id, cover_image) "
            + "VALUES (#{name}, #{description}, #{userId}, IFNULL(#{parentId}, 0), #{coverImage})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertAlbum(Album album);

    /**
     * A null parentId keeps the current parent, so this statement cannot send an album to root
     * with null. It never changes cover_image or user_id.
     */
    @Update("UPDATE album SET name = #{name}, description = #{description}, "
            + "parent_id = IFNULL(#{parentId}, parent_id) WHERE id = #{id}")
    void updateAlbum(Album album);

    @Update("UPDATE album SET cover_image = #{coverImage} WHERE id = #{albumId}")
    void updateCoverImage(@Param("albumId") Long albumId, @Param("coverImage") Long coverImage);

    /**
     * Removes only this row. Child albums and images that point at this id are not touched by this
     * statement.
     */
    @Delete("DELETE FROM album WHERE id = #{id}")
    void deleteAlbum(Long id);
}
