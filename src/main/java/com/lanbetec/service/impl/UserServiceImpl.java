/*
 * Manages user accounts. Lookups by username or email, and the findAll list, expose only users
 * whose status is 1; findById and findAllWithStatus return users of any status. Registration
 * hashes the password with the PasswordEncoder and forces the USER role and status 1. A daily
 * scheduled task reads status-0 users and fully deletes each one that is at least 30 days old by
 * updatedTime. Full deletion removes the user's images, albums and share links through their
 * services, deletes the user row, then removes avatar files and album_ folders under uploadPath.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.User;
import com.lanbetec.mapper.UserMapper;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.ShareLinkService;
import com.lanbetec.service.UserService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 用户服务实现类
 */
@Service
public class UserServiceImpl implements UserService {
    @Autowired
    private UserMapper userMapper;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private AlbumService albumService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private ShareLinkService shareLinkService;

    /**
     * Base directory for uploaded files, defaulting to the relative path upload; the avatar and
     * album_ folder cleanup both resolve paths under it.
     */
    @Value("${gallery.upload-path:upload}")
    private String uploadPath;

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(UserServiceImpl.class);

    @Override
    public User findByUsername(String username) {
        // A user whose status is null or anything other than 1 is reported as null, exactly as an
        // unknown username would be.
        User user = userMapper.findByUsername(username);
        // 只允许status=1的用户登录
        return (user != null && user.getStatus() != null && user.getStatus() == 1) ? user : null;
    }

    @Override
    public void register(User user) {
        // Only the encoded hash is stored; role and status are overwritten whatever the caller set
        // on the object.
        user.setPassword(passwordEncoder.encode(user.getPassword()));
        user.setRole("USER"); // 默认普通用户
        user.setStatus(1); // 默认启用
        userMapper.insertUser(user);
    }

    @Override
    public void updateUser(User user) {
        userMapper.updateUser(user);
    }

    @Override
    public List<User> findAll() {
        List<User> all = userMapper.findAll();
        // A null mapper result becomes an empty list; the filter below also drops users whose
        // status is null. Stream.toList returns an unmodifiable list.
        if (all == null) return Collections.emptyList();
        // 仅返回status=1的用户
        return all.stream().filter(u -> u.getStatus() != null && u.getStatus() == 1).toList();
    }

    @Override
    public void deleteUser(Long id) {
        userMapper.deleteUser(id);
    }

    @Override
    public long countUsers() {
        return userMapper.countUsers();
    }

    @Override
    public User findByEmail(String email) {
        User user = userMapper.findByEmail(email);
        // Applies the same status-1 gate as findByUsername.
        return (user != null && user.getStatus() != null && user.getStatus() == 1) ? user : null;
    }

    @Override
    public List<User> findAllWithStatus(int status) {
        // Unlike findAll, this applies no filtering; the cleanup task calls the mapper directly
        // with status 0.
        return userMapper.findAllWithStatus(status);
    }

    // 定时任务：每天凌晨3点自动清理已注销且超过30天的用户
    @Scheduled(cron = "0 0 3 * * ?") // 每天3点
    public void deleteOldSoftDeletedUsersTask() {
        List<User> oldSoftDeleted = userMapper.findAllWithStatus(0);
        LocalDateTime now = LocalDateTime.now();
        for (User user : oldSoftDeleted) {
            LocalDateTime updated = null;
            if (user.getUpdatedTime() != null) {
                // Converts updatedTime through the system default zone so it can be compared with
                // the local now value.
                updated = user.getUpdatedTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            }
            // Users with no updatedTime are never purged. Duration.toDays truncates, so a user
            // updated 29 days and 23 hours ago is skipped and picked up on a later run.
            if (updated != null && java.time.Duration.between(updated, now).toDays() >= 30) {
                deleteUserCompletely(user.getId());
            }
        }
    }

    @Override
    public void deleteUserCompletely(Long id) {
        // 1. 获取用户名
        User user = userMapper.findById(id);
        // The username is read before the row is deleted because the avatar files removed later
        // are matched by this name.
        String username = user != null ? user.getUsername() : null;
        // 2. 删除所有相册、图片、分享链接
        if (imageService != null) {
            // Each image, album and share link is removed one at a time through its owning
            // service's delete method, in that order.
            imageService.findByUserId(id).forEach(img -> imageService.deleteImage(img.getId()));
        }
        if (albumService != null) {
            albumService.findByUserId(id).forEach(album -> albumService.deleteAlbum(album.getId()));
        }
        if (shareLinkService != null) {
            shareLinkService.findByUserId(id).forEach(link -> shareLinkService.deleteShareLink(link.getId()));
        }
        // 3. 删除用户本身
        userMapper.deleteUser(id);
        // 4. 删除头像文件和相关物理目录
        if (username != null) {
            // 头像目录为 uploadPath/avatar
            try {
                // Avatar files are matched with the glob username.*, for example alice.png and
                // alice.jpg under upload/avatar. Any I/O error in this step is ignored.
                java.nio.file.Path avatarDir = java.nio.file.Paths.get(uploadPath, "avatar");
                if (java.nio.file.Files.exists(avatarDir)) {
                    try (java.nio.file.DirectoryStream<java.nio.file.Path> stream = java.nio.file.Files.newDirectoryStream(avatarDir, username + ".*")) {
                        for (java.nio.file.Path entry : stream) {
                            java.nio.file.Files.deleteIfExists(entry);
                        }
                    }
                }
            } catch (Exception e) {}
            // 删除album_xxx目录（递归）
            try {
                java.nio.file.Path uploadDir = java.nio.file.Paths.get(uploadPath);
                if (java.nio.file.Files.exists(uploadDir)) {
                    try (java.nio.file.DirectoryStream<java.nio.file.Path> stream = java.nio.file.Files.newDirectoryStream(uploadDir, "album_*")) {
                        for (java.nio.file.Path entry : stream) {
                            String folderName = entry.getFileName().toString();
                            if (folderName.startsWith("album_")) {
                                // 删除该目录及其所有内容，兼容子目录
                                try {
                                    // The album id follows the 6-character album_ prefix, so
                                    // album_42 yields 42. A name that fails Long.parseLong is
                                    // skipped by the inner catch.
                                    Long albumId = Long.parseLong(folderName.substring(6));
                                    // 仅删除属于该用户的album目录
                                    if (albumService.findByUserId(id).stream().anyMatch(a -> a.getId().equals(albumId))) {
                                        deleteDirectoryRecursively(entry);
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
        logger.info("[SYSTEM] 彻底删除用户: {}", id);
    }

    // 递归删除目录及其所有内容
    private void deleteDirectoryRecursively(java.nio.file.Path dir) {
        // Works depth-first: a directory's contents are removed before the directory itself,
        // because Files.deleteIfExists throws on a non-empty directory.
        try (java.nio.file.DirectoryStream<java.nio.file.Path> stream = java.nio.file.Files.newDirectoryStream(dir)) {
            for (java.nio.file.Path entry : stream) {
                if (java.nio.file.Files.isDirectory(entry)) {
                    deleteDirectoryRecursively(entry);
                } else {
                    java.nio.file.Files.deleteIfExists(entry);
                }
            }
        } catch (Exception e) {}
        // Runs even if listing failed. Errors are swallowed, so a partial deletion leaves the
        // remaining files in place without failing the caller.
        try {
            java.nio.file.Files.deleteIfExists(dir);
        } catch (Exception e) {}
    }

    @Override
    public User findById(Long id) {
        // Returns the user whatever its status, which lets deleteUserCompletely still read the
        // username of a deregistered user.
        return userMapper.findById(id);
    }
}
