package com.lanbetec.service;

import com.lanbetec.entity.UserOperationLog;

import java.util.List;
import java.util.Map;

public interface UserOperationLogService {
    void log(UserOperationLog log);
    
    /**
     * Dates are passed as strings and page is 1-based. countLogs takes the same filters so
     * totals line up with the page.
     */
    List<UserOperationLog> findLogs(int page, int pageSize, String username, String opType, String ip, String startDate, String endDate);
    
    long countLogs(String username, String opType, String ip, String startDate, String endDate);
    
    List<UserOperationLog> findLogsByUserId(Long userId, int page, int pageSize);
    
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
