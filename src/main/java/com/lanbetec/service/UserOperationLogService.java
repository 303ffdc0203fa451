package com.lanbetec.service;

import com.lanbetec.entity.UserOperationLog;

import java.util.List;
import java.util.Map;

public interface UserOperationLogService {
    void log(UserOperationLog log);
    
    /**
     * Dates are passed as strings and offset counts rows. countLogs takes the same filters so
     * totals line up with the page.
     */
    List<UserOperationLog> findLogs(int offset, int pageSize, String opType, String startDate, String endDate, String keyword, String targetInfo);
    
    long countLogs(String opType, String startDate, String endDate, String keyword, String targetInfo);
    
    List<UserOperationLog> findLogsByUserId(Long userId, int offset, int pageSize);
    
    List<UserOperationLog> findLastActiveTimeByUsers();
    
    int deleteLog(Long logId);
    
    /**
     * The delete methods return an int rather than void.
     */
    int deleteLogs(List<Long> ids);
    
    int deleteLogsBefore(String cutoffTime);
    
    int deleteLogsByType(String opType);
    
    List<String> findAllOpTypes();
    
    List<Map<String, Object>> countByOpType();
}
