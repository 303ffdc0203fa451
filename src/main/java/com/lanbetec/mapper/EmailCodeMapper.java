/*
 * Runs MyBatis SQL for email codes: store a code with its expiry, fetch the newest unexpired
 * match, and delete codes by address or by expiry.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.EmailCode;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface EmailCodeMapper {
    @Insert("INSERT INTO email_code (email, code, expire_time) VALUES (#{email}, #{code}, #{expireTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertEmailCode(EmailCode emailCode);

    /**
     * One address may hold several codes. ORDER BY id DESC LIMIT 1 picks the latest matching one,
     * and a wrong or expired code returns null.
     */
    @Select("SELECT * FROM email_code WHERE email = #{email} AND code = #{code} AND expire_time > NOW() "
            + "ORDER BY id DESC LIMIT 1")
    EmailCode findValidCode(@Param("email") String email, @Param("code") String code);

    /**
     * Clears every code for the address, whether expired or not.
     */
    @Delete("DELETE FROM email_code WHERE email = #{email}")
    void deleteByEmail(String email);

    @Delete("DELETE FROM email_code WHERE expire_time <= NOW()")
    void deleteExpiredCodes();
}
