/*
 * MyBatis mapper for share links, each pointing at a target by type and target_id and looked up by
 * its code. A link is disabled by setting status to 1, either by id, for every link of one type
 * and target, or for every "images" link that contains a given image id. updateShareLink rewrites
 * password, expiry and status together.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.ShareLink;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ShareLinkMapper {
    @Insert("INSERT INTO share_link (type, target_id, code, password, expire_time, created_by, status) "
            + "VALUES (#{type}, #{targetId}, #{code}, #{password}, #{expireTime}, #{createdBy}, #{status})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertShareLink(ShareLink link);

    @Select("SELECT * FROM share_link WHERE code = #{code}")
    ShareLink findByCode(String code);

    @Select("SELECT * FROM share_link WHERE id = #{id}")
    ShareLink findById(Long id);

    @Select("SELECT * FROM share_link WHERE created_by = #{userId} ORDER BY id DESC")
    List<ShareLink> findByUserId(Long userId);

    @Select("SELECT * FROM share_link ORDER BY id DESC")
    List<ShareLink> findAll();

    @Select("SELECT COUNT(*) FROM share_link")
    long countShares();

    @Update("UPDATE share_link SET status = 1 WHERE id = #{id}")
    void disableShareLink(Long id);

    @Delete("DELETE FROM share_link WHERE id = #{id}")
    void deleteShareLink(Long id);

    /**
     * target_id is compared as a whole string here; a multi-image link is reached by
     * disableBatchImagesByImgId, where FIND_IN_SET('7', '3,7,12') matches but '7' never matches
     * '17'.
     */
    @Update("UPDATE share_link SET status = 1 WHERE type = #{type} AND target_id = #{targetId}")
    void disableByTypeAndTargetId(@Param("type") String type, @Param("targetId") String targetId);

    /**
     * An "images" link lists its image ids comma-separated in target_id.
     */
    @Update("UPDATE share_link SET status = 1 WHERE type = 'images' AND FIND_IN_SET(#{imgId}, target_id) > 0")
    void disableBatchImagesByImgId(String imgId);

    /**
     * Every listed field is written, so a null password or expireTime is stored as null.
     */
    @Update("UPDATE share_link SET password = #{password}, expire_time = #{expireTime}, status = #{status} WHERE id = #{id}")
    void updateShareLink(ShareLink link);
}
