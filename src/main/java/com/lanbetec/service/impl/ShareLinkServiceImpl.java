/*
 * Creates and manages share links that point at a target given by type and id, each with a short
 * code, an optional password and an optional expiry time. Most methods pass straight through to
 * ShareLinkMapper. New links start with status 0, the value disableExpiredLinks looks for when it
 * disables links whose expiry time has passed.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.ShareLink;
import com.lanbetec.mapper.ShareLinkMapper;
import com.lanbetec.service.ShareLinkService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareLinkServiceImpl implements ShareLinkService {
    
    @Autowired
    private ShareLinkMapper shareLinkMapper;
    
    @Override
    public ShareLink createShareLink(String type, String targetId, String password, 
                                   Date expireTime, Long userId) {
        ShareLink link = new ShareLink();
        link.setType(type);
        link.setTargetId(targetId);
        link.setPassword(password);
        link.setExpireTime(expireTime);
        link.setCreatedBy(userId);
        link.setStatus(0);
        // The code is the first 8 hex characters of a random UUID with its hyphens removed, so it
        // is one of 16^8 possible values.
        link.setCode(UUID.randomUUID().toString().replace("-", "").substring(0, 8));
        shareLinkMapper.insertShareLink(link);
        return link;
    }
    
    @Override
    public ShareLink getByCode(String code) {
        return shareLinkMapper.findByCode(code);
    }
    
    @Override
    public ShareLink findById(Long id) {
        return shareLinkMapper.findById(id);
    }
    
    @Override
    public void disableShareLink(Long id) {
        shareLinkMapper.disableShareLink(id);
    }
    
    @Override
    public List<ShareLink> findByUserId(Long userId) {
        return shareLinkMapper.findByUserId(userId);
    }
    
    @Override
    public List<ShareLink> findAll() {
        return shareLinkMapper.findAll();
    }
    
    @Override
    public void deleteShareLink(Long id) {
        shareLinkMapper.deleteShareLink(id);
    }
    
    @Override
    public long countShares() {
        return shareLinkMapper.countShares();
    }
    
    @Override
    public void disableByTypeAndTargetId(String type, String targetId) {
        shareLinkMapper.disableByTypeAndTargetId(type, targetId);
    }
    
    @Override
    public void disableBatchImagesByImgId(String imgId) {
        shareLinkMapper.disableBatchImagesByImgId(imgId);
    }
    
    @Override
    public void disableExpiredLinks() {
        // 逐个禁用已过期的分享
        List<ShareLink> all = shareLinkMapper.findAll();
        java.util.Date now = new java.util.Date();
        for (ShareLink link : all) {
            if (link.getStatus() == 0 && link.getExpireTime() != null 
                    && link.getExpireTime().before(now)) {
                shareLinkMapper.disableShareLink(link.getId());
            }
        }
    }
    
    @Override
    public void updateShareLink(ShareLink link) {
        shareLinkMapper.updateShareLink(link);
    }
}
