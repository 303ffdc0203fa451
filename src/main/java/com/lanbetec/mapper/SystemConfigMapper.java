/*
 * MyBatis mapper for key-value settings in system_config: read one key, read every key sharing a
 * prefix in key order, and write through a single upsert.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.SystemConfig;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SystemConfigMapper {
    @Select("SELECT * FROM system_config WHERE config_key = #{key}")
    SystemConfig findByKey(String key);

    /**
     * The prefix is matched with LIKE, so a '%' or '_' inside it acts as a wildcard; prefix
     * 'mail.' returns keys such as 'mail.host' and 'mail.port'.
     */
    @Select("SELECT * FROM system_config WHERE config_key LIKE CONCAT(#{prefix}, '%') ORDER BY config_key")
    List<SystemConfig> findByPrefix(String prefix);

    /**
     * Inserts the key or changes its value; a null type keeps the stored one.
     */
    @Insert("INSERT INTO system_config (config_key, config_value, config_type) VALUES (#{key}, #{value}, #{type}) "
            + "ON DUPLICATE KEY UPDATE config_value = #{value}, config_type = IFNULL(#{type}, config_type)")
    void upsert(@Param("type") String type, @Param("key") String key, @Param("value") String value);
}
