/*
 * MyBatis mapper for the notification table: it inserts a notification, pages one receiver's
 * notifications newest first with a total and an unread count, and marks or deletes them. Every
 * statement after the insert filters on user_id, so the single-row mark and delete need both the
 * row id and the receiver id.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Notification;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Reads and changes act only on the rows of the given receiver.
 */
@Mapper
public interface NotificationMapper {
    /**
     * useGeneratedKeys writes the new row's id back into the passed Notification; is_read and
     * created_time are not listed, so the table supplies them.
     */
    @Insert("INSERT INTO notification (user_id, sender_id, type, target_id, content) "
            + "VALUES (#{userId}, #{senderId}, #{type}, #{targetId}, #{content})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(Notification notification);

    /**
     * Sorting by id after created_time keeps rows with equal timestamps in a fixed order so pages
     * don't overlap; offset 20 with pageSize 10 returns rows 21 to 30.
     */
    @Select("SELECT * FROM notification WHERE user_id = #{userId} ORDER BY created_time DESC, id DESC "
            + "LIMIT #{offset}, #{pageSize}")
    List<Notification> findByUserId(@Param("userId") Long userId, @Param("offset") int offset,
                                    @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM notification WHERE user_id = #{userId}")
    long countByUserId(Long userId);

    @Select("SELECT COUNT(*) FROM notification WHERE user_id = #{userId} AND is_read = 0")
    long countUnread(Long userId);

    @Update("UPDATE notification SET is_read = 1 WHERE id = #{id} AND user_id = #{userId}")
    void markAsRead(@Param("id") Long id, @Param("userId") Long userId);

    @Update("UPDATE notification SET is_read = 1 WHERE user_id = #{userId}")
    void markAllAsRead(Long userId);

    @Delete("DELETE FROM notification WHERE id = #{id} AND user_id = #{userId}")
    void delete(@Param("id") Long id, @Param("userId") Long userId);

    @Delete("DELETE FROM notification WHERE user_id = #{userId}")
    void deleteAll(Long userId);
}
