/*
 * MyBatis mapper for user accounts: lookups by username, email or id, full and status-filtered
 * lists, a count of status 1 users, insert, a partial update and a hard delete.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.User;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Usernames and emails are not unique across statuses (a deactivated user's name can be taken
 * again), so the single-user lookups prefer the active row.
 */
@Mapper
public interface UserMapper {
    /**
     * LIMIT 1 returns a single row even when several share the name: the highest status wins, then
     * the newest id, so rows (id 3, status 0) and (id 9, status 1) give id 9.
     */
    @Select("SELECT * FROM `user` WHERE username = #{username} ORDER BY status DESC, id DESC LIMIT 1")
    User findByUsername(String username);

    @Select("SELECT * FROM `user` WHERE email = #{email} ORDER BY status DESC, id DESC LIMIT 1")
    User findByEmail(String email);

    @Select("SELECT * FROM `user` WHERE id = #{id}")
    User findById(Long id);

    @Select("SELECT * FROM `user` ORDER BY id")
    List<User> findAll();

    @Select("SELECT * FROM `user` WHERE status = #{status} ORDER BY id")
    List<User> findAllWithStatus(int status);

    @Select("SELECT COUNT(*) FROM `user` WHERE status = 1")
    long countUsers();

    @Insert("INSERT INTO `user` (username, password, nickname, email, avatar, role, status) "
            + "VALUES (#{username}, #{password}, #{nickname}, #{email}, #{avatar}, #{role}, #{status})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertUser(User user);

    /**
     * Only non-null fields are set and <set> drops the trailing comma, so a user with just id and
     * password yields SET password = ? WHERE id = ?; at least one field must be non-null or the
     * SET clause is empty.
     */
    @Update("<script>UPDATE `user`<set>"
            + "<if test='password != null'>password = #{password},</if>"
            + "<if test='nickname != null'>nickname = #{nickname},</if>"
            + "<if test='email != null'>email = #{email},</if>"
            + "<if test='avatar != null'>avatar = #{avatar},</if>"
            + "<if test='role != null'>role = #{role},</if>"
            + "<if test='status != null'>status = #{status},</if>"
            + "</set> WHERE id = #{id}</script>")
    void updateUser(User user);

    @Delete("DELETE FROM `user` WHERE id = #{id}")
    void deleteUser(Long id);
}
