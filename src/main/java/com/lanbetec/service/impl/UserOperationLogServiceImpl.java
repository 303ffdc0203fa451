/*
 * Records user operation log entries and serves filtered, paged queries, counts, deletions and
 * per-type statistics by passing each call to UserOperationLogMapper. The service adds only two
 * things: it turns a page number into a row offset, and it guards bulk deletion against an empty
 * id list.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.UserOperationLog;
import com.lanbetec.mapper.UserOperationLogMapper;
import com.lanbetec.service.UserOperationLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户操作日志服务实现类
 */
@Service
public class UserOperationLogServiceImpl implements UserOperationLogService {
    @Autowired
    private UserOperationLogMapper logMapper;

    @Override
    public void log(UserOperationLog log) {
        logMapper.insertLog(log);
    }

    @Override
    public List<UserOperationLog> findLogs(int page, int pageSize, String username, String opType, String ip, String startDate, String endDate) {
        // Pages are 1-based. For example, page 3 with pageSize 20 gives offset 40, so rows 41 to
        // 60 are requested. Page 1 starts at offset 0.
        int offset = (page - 1) * pageSize;
        return logMapper.findLogs(offset, pageSize, username, opType, ip, startDate, endDate);
    }

    @Override
    public long countLogs(String username, String opType, String ip, String startDate, String endDate) {
        // Uses the same filters as findLogs but no paging, so a caller can pair the two to show
        // one page alongside the total number of matches.
        return logMapper.countLogs(username, opType, ip, startDate, endDate);
    }

    @Override
    public List<UserOperationLog> findLogsByUserId(Long userId, int page, int pageSize) {
        // Uses the same 1-based offset rule as findLogs, limited here to a single user's entries.
        int offset = (page - 1) * pageSize;
        return logMapper.findLogsByUserId(userId, offset, pageSize);
    }

    @Override
    public List<UserOperationLog> findLastActiveTimeByUsers() {
        return logMapper.findLastActiveTimeByUsers();
    }

    @Override
    public int deleteLog(Long id) {
        return logMapper.deleteLog(id);
    }

    @Override
    public int deleteLogs(List<Long> ids) {
        // Returns before reaching the mapper, so the mapper never receives a null or empty id list
        // and the caller sees 0 rows deleted.
        if (ids == null || ids.isEmpty()) return 0;
        return logMapper.deleteLogs(ids);
    }

    @Override
    public int deleteLogsBefore(String beforeDate) {
        return logMapper.deleteLogsBefore(beforeDate);
    }

    @Override
    public int deleteLogsByType(String opType) {
        return logMapper.deleteLogsByType(opType);
    }

    @Override
    public List<String> findAllOpTypes() {
        return logMapper.findAllOpTypes();
    }

    @Override
    public List<Map<String, Object>> countByOpType() {
        return logMapper.countByOpType();
    }
}
