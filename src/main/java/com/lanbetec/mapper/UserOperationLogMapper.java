/*
 * MyBatis mapper for the log of user operations: one insert, filtered paging with a matching
 * count, per-user paging, each user's last activity time, op_type listings and tallies, and
 * deletes by id, id list, age or type. findLogs and countLogs splice in the same FILTERS fragment,
 * so a page and its total apply identical conditions.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.UserOperationLog;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserOperationLogMapper {
    /**
     * username and ip match by part, opType exactly; the dates bound created_time.
     */
    String FILTERS = "<where>"
            + "<if test='username != null and username != \"\"'>username LIKE CONCAT('%', #{username}, '%')</if>"
            + "<if test='opType != null and opType != \"\"'> AND op_type = #{opType}</if>"
            + "<if test='ip != null and ip != \"\"'> AND ip LIKE CONCAT('%', #{ip}, '%')</if>"
            + "<if test='startDate != null and startDate != \"\"'> AND created_time &gt;= #{startDate}</if>"
            + "<if test='endDate != null and endDate != \"\"'> AND created_time &lt;= #{endDate}</if>"
            + "</where>";

    @Insert("INSERT INTO user_operation_log (user_id, username, op_type, op_desc, ip, user_agent) "
            + "VALUES (#{userId}, #{username}, #{opType}, #{opDesc}, #{ip}, #{userAgent})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insertLog(UserOperationLog log);

    /**
     * Each FILTERS condition is skipped when its argument is null or empty, and <where> strips the
     * leading AND of the first one left: only opType set gives WHERE op_type = ?, and none set
     * gives no WHERE. The &gt; and &lt; entities are needed because a <script> body is parsed as
     * XML, and both date bounds are inclusive.
     */
    @Select("<script>SELECT * FROM user_operation_log" + FILTERS
            + " ORDER BY created_time DESC, id DESC LIMIT #{offset}, #{pageSize}</script>")
    List<UserOperationLog> findLogs(@Param("offset") int offset, @Param("pageSize") int pageSize,
                                    @Param("username") String username, @Param("opType") String opType,
                                    @Param("ip") String ip, @Param("startDate") String startDate,
                                    @Param("endDate") String endDate);

    @Select("<script>SELECT COUNT(*) FROM user_operation_log" + FILTERS + "</script>")
    long countLogs(@Param("username") String username, @Param("opType") String opType, @Param("ip") String ip,
                   @Param("startDate") String startDate, @Param("endDate") String endDate);

    @Select("SELECT * FROM user_operation_log WHERE user_id = #{userId} ORDER BY created_time DESC, id DESC "
            + "LIMIT #{offset}, #{pageSize}")
    List<UserOperationLog> findLogsByUserId(@Param("userId") Long userId, @Param("offset") int offset,
                                            @Param("pageSize") int pageSize);

    /**
     * One row per user id that has any log; the latest time is aliased created_time so it maps
     * like a normal row's timestamp, with the other fields unset.
     */
    @Select("SELECT user_id, MAX(created_time) AS created_time FROM user_operation_log "
            + "WHERE user_id IS NOT NULL GROUP BY user_id")
    List<UserOperationLog> findLastActiveTimeByUsers();

    /**
     * Returns the number of rows removed, 0 when the id is absent.
     */
    @Delete("DELETE FROM user_operation_log WHERE id = #{id}")
    int deleteLog(Long id);

    /**
     * ids must be non-empty, since an empty list renders an empty IN list.
     */
    @Delete("<script>DELETE FROM user_operation_log WHERE id IN "
            + "<foreach collection='ids' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    int deleteLogs(@Param("ids") List<Long> ids);

    /**
     * Strictly older only: a row stamped exactly at beforeDate is kept.
     */
    @Delete("DELETE FROM user_operation_log WHERE created_time < #{beforeDate}")
    int deleteLogsBefore(String beforeDate);

    @Delete("DELETE FROM user_operation_log WHERE op_type = #{opType}")
    int deleteLogsByType(String opType);

    @Select("SELECT DISTINCT op_type FROM user_operation_log ORDER BY op_type")
    List<String> findAllOpTypes();

    /**
     * Each map has the keys opType and count, as aliased here.
     */
    @Select("SELECT op_type AS opType, COUNT(*) AS count FROM user_operation_log GROUP BY op_type ORDER BY op_type")
    List<Map<String, Object>> countByOpType();
}
