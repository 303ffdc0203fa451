package com.lanbetec.service;

import com.lanbetec.entity.ShareLink;

import java.util.Date;
import java.util.List;

public interface ShareLinkService {
    /**
     * type and targetId are strings. AlbumServiceImpl uses type "album" and the album id as a string.
     */
    ShareLink createShareLink(String type, String targetId, String password, 
                            Date expireTime, Long creatorId);
    ShareLink getByCode(String shareCode);
    ShareLink findById(Long id);
    void disableShareLink(Long id);
    List<ShareLink> findByUserId(Long userId);
    List<ShareLink> findAll();
    void deleteShareLink(Long id);
    long countShares();
    /**
     * The type and targetId strings must match the ones used at creation, or no link is disabled.
     */
    void disableByTypeAndTargetId(String type, String targetId);
    void disableBatchImagesByImgId(String imgId);
    void disableExpiredLinks();
    void updateShareLink(ShareLink shareLink);
}
