/*
 * Serves the admin REST API under /api/admin for users, albums, images, share links, user
 * operation logs, totals and NSFW detection settings. Every endpoint first calls isAdmin on the
 * Authorization header, which reads the role claim from a Bearer JWT, and returns 403 when it
 * fails. Handlers then delegate to the injected services and reshape the entities into UserVO
 * objects or plain maps for JSON. Deleting a user cascades through the image, album and share
 * services before the user row is removed, then deletes files under the configured upload path.
 * The system config and NSFW detection services are optional beans, so the endpoints that use them
 * check for null.
 */
package com.lanbetec.controller;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.Image;
import com.lanbetec.entity.ShareLink;
import com.lanbetec.entity.User;
import com.lanbetec.entity.UserOperationLog;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.NsfwDetectionService;
import com.lanbetec.service.ShareLinkService;
import com.lanbetec.service.SystemConfigService;
import com.lanbetec.service.UserOperationLogService;
import com.lanbetec.service.UserService;
import com.lanbetec.utils.JwtUtil;
import com.lanbetec.vo.UserVO;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin")
public class AdminController {
    @Autowired
    private UserService userService;
    @Autowired
    private AlbumService albumService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private ShareLinkService shareLinkService;
    @Autowired
    private JwtUtil jwtUtil;
    @Autowired
    private UserOperationLogService userOperationLogService;
    
    /**
     * Root folder for uploaded files, defaulting to "upload", which Paths.get resolves against the
     * working directory when it is relative; only the user-deletion cleanup reads it.
     */
    @Value("${gallery.upload-path:upload}")
    private String uploadPath;

    private static final Logger logger = LoggerFactory.getLogger(AdminController.class);
    /**
     * With required = false this field and the NSFW one below stay null when no matching bean
     * exists, which is why the NSFW endpoints test them before use.
     */
    @Autowired(required = false)
    private SystemConfigService systemConfigService;
    @Autowired(required = false)
    private NsfwDetectionService nsfwDetectionService;

    /**
     * Returns true only for a header of the form "Bearer <token>" whose parsed claims carry role
     * exactly equal to ADMIN; a missing header, wrong prefix or missing role all yield false.
     */
    private boolean isAdmin(String authHeader) {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            try {
                // Index 7 is the length of "Bearer ", so only the raw token is handed to JwtUtil.
                String token = authHeader.substring(7);
                io.jsonwebtoken.Claims claims = jwtUtil.getClaimsFromToken(token);
                // The comparison is case-sensitive, and a missing role claim reads as null, which
                // never equals ADMIN.
                if (claims != null && "ADMIN".equals(claims.get("role", String.class))) {
                    return true;
                }
            } catch (Exception e) {
                // Any exception thrown while parsing or validating the token is turned into a
                // plain denial, so the caller answers 403 instead of surfacing a server error.
                return false;
            }
        }
        return false;
    }

    // 用户管理
    @GetMapping("/users")
    public ResponseEntity<?> listUsers(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                       @RequestParam(value = "status", required = false) Integer status,
                                       @RequestParam(defaultValue = "1") int page,
                                       @RequestParam(defaultValue = "20") int pageSize) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // The status parameter selects the rows: absent means active users only (status 1), -1
        // merges active and status-0 users, and any other value is passed straight to
        // findAllWithStatus.
        List<User> users;
        if (status == null) {
            users = userService.findAllWithStatus(1);
        } else if (status == -1) {
            users = userService.findAllWithStatus(1);
            users.addAll(userService.findAllWithStatus(0));
        } else {
            users = userService.findAllWithStatus(status);
        }
        // Orders rows by status descending, so active users come before status-0 ones, and then by
        // updatedTime newest first; when either time is null the pair is left as equal.
        users.sort((a, b) -> {
            if (a.getStatus() != b.getStatus()) return b.getStatus() - a.getStatus();
            if (b.getUpdatedTime() != null && a.getUpdatedTime() != null)
                return b.getUpdatedTime().compareTo(a.getUpdatedTime());
            return 0;
        });
        // Pagination happens in memory: with page 2 and pageSize 20, from is 20, and for 25 users
        // to is min(40, 25) = 25, which yields five rows.
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, users.size());
        List<UserVO> result = new ArrayList<>();
        // Clamping from to the list size makes a page past the end give an empty list instead of
        // an out-of-range subList call.
        for (User u : users.subList(Math.min(from, users.size()), to)) {
            UserVO vo = new UserVO();
            vo.setId(u.getId());
            vo.setUsername(u.getUsername());
            vo.setNickname(u.getNickname());
            vo.setRole(u.getRole());
            vo.setEmail(u.getEmail());
            vo.setAvatar(u.getAvatar());
            vo.setCreatedTime(u.getCreatedTime());
            vo.setUpdatedTime(u.getUpdatedTime());
            vo.setStatus(u.getStatus());
            result.add(vo);
        }
        logger.info("[ADMIN] 查询用户列表");
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/users/{id}")
    public ResponseEntity<?> deleteUser(@RequestHeader(value = "Authorization", required = false) String authHeader, @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        // 获取用户信息用于清理文件
        User user = userService.findAll().stream()
                              .filter(u -> u.getId().equals(id))
                              .findFirst().orElse(null);
        String username = user != null ? user.getUsername() : null;
        
        // Dependent records are removed only when the user was found, but userService.deleteUser
        // is still called further down either way.
        if (user != null) {
            // 删除用户的所有图片记录
            if (imageService != null) {
                // Collects the user's images by filtering every image in memory on userId, then
                // deletes them one at a time through deleteImage.
                List<Image> userImages = imageService.findAll().stream()
                                                   .filter(img -> id.equals(img.getUserId()))
                                                   .toList();
                for (Image img : userImages) {
                    imageService.deleteImage(img.getId());
                }
            }
            
            // 删除用户的所有相册记录
            if (albumService != null) {
                List<Album> userAlbums = albumService.findByUserId(id);
                for (Album album : userAlbums) {
                    albumService.deleteAlbum(album.getId());
                }
            }
            
            // 删除用户的所有分享链接
            if (shareLinkService != null) {
                List<ShareLink> userShares = shareLinkService.findByUserId(id);
                for (ShareLink share : userShares) {
                    shareLinkService.deleteShareLink(share.getId());
                }
            }
        }
        
        // 删除用户
        userService.deleteUser(id);
        
        // 清理用户头像文件
        if (username != null) {
            try {
                // File cleanup runs only after the database work, and every exception in it is
                // swallowed, so a file-system problem never changes the success response.
                Path avatarDir = Paths.get(uploadPath, "avatar");
                if (Files.exists(avatarDir)) {
                    // The glob takes the username followed by a dot and any extension: for user
                    // alice it matches alice.png or alice.jpg, but not alice2.png.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(avatarDir, username + ".*")) {
                        for (Path entry : stream) {
                            Files.deleteIfExists(entry);
                        }
                    }
                }
            } catch (Exception e) {}
            
            // 清理用户相册文件夹
            try {
                Path uploadDir = Paths.get(uploadPath);
                if (Files.exists(uploadDir)) {
                    // Looks at each entry in the upload root whose name starts with album_, which
                    // is the per-album folder naming this cleanup expects.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(uploadDir, "album_*")) {
                        for (Path entry : stream) {
                            String folderName = entry.getFileName().toString();
                            if (folderName.startsWith("album_")) {
                                try {
                                    // Strips the six-character album_ prefix and parses the rest,
                                    // so album_42 gives 42; a suffix that isn't a number throws,
                                    // the inner catch skips it, and the folder is kept.
                                    Long albumId = Long.parseLong(folderName.substring(6));
                                    // 检查是否属于要删除的用户
                                    List<Album> userAlbums = albumService.findByUserId(id);
                                    boolean belongsToUser = userAlbums.stream()
                                                                     .anyMatch(album -> album.getId().equals(albumId));
                                    if (belongsToUser) {
                                        deleteDirectoryRecursively(entry);
                                    }
                                } catch (Exception e) {
                                    // 忽略解析错误的文件夹
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
        
        logger.info("[ADMIN] 删除用户: {}", id);
        return ResponseEntity.ok("删除成功");
    }
    
    // 递归删除目录
    private void deleteDirectoryRecursively(Path dir) {
        // Walks the tree depth first and deletes files before their parent, since
        // Files.deleteIfExists throws on a directory that still has entries.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    deleteDirectoryRecursively(entry);
                } else {
                    Files.deleteIfExists(entry);
                }
            }
        } catch (Exception e) {}
        // The directory itself is deleted in a separate try, so it is still attempted after a
        // listing error; if it is still non-empty, that failure is ignored as well.
        try {
            Files.deleteIfExists(dir);
        } catch (Exception e) {}
    }

    @PostMapping("/users")
    public ResponseEntity<?> addUser(@RequestHeader(value = "Authorization", required = false) String authHeader, @RequestBody User user) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Username is checked before email, so when both collide only the username message comes
        // back.
        if (userService.findByUsername(user.getUsername()) != null) {
            return ResponseEntity.badRequest().body("用户名已存在");
        }
        if (userService.findByEmail(user.getEmail()) != null) {
            return ResponseEntity.badRequest().body("邮箱已存在");
        }
        // Creation goes through register, the same service entry point as self-registration, after
        // both uniqueness checks pass.
        userService.register(user);
        logger.info("[ADMIN] 添加用户: {}", user.getUsername());
        return ResponseEntity.ok("添加成功");
    }

    @PostMapping("/users/{id}/restore")
    public ResponseEntity<?> restoreUser(@RequestHeader(value = "Authorization", required = false) String authHeader, @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Only users with status 0 can be restored; an unknown id or an already active user gets
        // the same 400.
        User user = userService.findAllWithStatus(0).stream().filter(u -> u.getId().equals(id)).findFirst().orElse(null);
        if (user == null) {
            return ResponseEntity.badRequest().body("用户不存在或未注销");
        }
        // 检查唯一性
        User byName = userService.findAllWithStatus(1).stream().filter(u -> u.getUsername().equals(user.getUsername())).findFirst().orElse(null);
        if (byName != null && !byName.getId().equals(id)) {
            return ResponseEntity.badRequest().body("用户名已被占用，无法恢复");
        }
        // The null check is on the active user's email, so active accounts without an email never
        // block a restore.
        User byEmail = userService.findAllWithStatus(1).stream().filter(u -> u.getEmail() != null && u.getEmail().equals(user.getEmail())).findFirst().orElse(null);
        if (byEmail != null && !byEmail.getId().equals(id)) {
            return ResponseEntity.badRequest().body("邮箱已被占用，无法恢复");
        }
        // The fetched entity is changed to active and saved as a whole through updateUser.
        user.setStatus(1);
        userService.updateUser(user);
        logger.info("[ADMIN] 恢复用户: {}", id);
        return ResponseEntity.ok("恢复成功");
    }

    // 导出用户CSV
    @GetMapping("/users/export")
    public void exportUsers(@RequestHeader(value = "Authorization", required = false) String authHeader,
                           @RequestParam(value = "status", required = false) Integer status,
                           jakarta.servlet.http.HttpServletResponse response) throws IOException {
        if (!isAdmin(authHeader)) {
            response.setStatus(403);
            response.getWriter().write("无权限");
            return;
        }
        List<User> users;
        // Picks users with the same status rules as listUsers but without sorting or paging, so
        // the export holds every matching row.
        if (status == null) {
            users = userService.findAllWithStatus(1);
        } else if (status == -1) {
            users = userService.findAllWithStatus(1);
            users.addAll(userService.findAllWithStatus(0));
        } else {
            users = userService.findAllWithStatus(status);
        }
        response.setContentType("text/csv;charset=UTF-8");
        // The attachment disposition makes browsers download the body as users.csv instead of
        // showing it.
        response.setHeader("Content-Disposition", "attachment; filename=users.csv");
        PrintWriter writer = response.getWriter();
        // Writes a byte order mark first so spreadsheet programs read the UTF-8 Chinese headers
        // and values correctly.
        writer.write('\ufeff'); // UTF-8 BOM
        writer.println("ID,用户名,昵称,邮箱,角色,状态,创建时间,更新时间");
        for (User u : users) {
            // Username, nickname and email go through csv() for quoting, while id and role are
            // written as they are; status 1 gets the active label and any other value the
            // deactivated one, and a null time becomes an empty field.
            writer.printf("%d,%s,%s,%s,%s,%s,%s,%s\n",
                u.getId(),
                csv(u.getUsername()),
                csv(u.getNickname()),
                csv(u.getEmail()),
                u.getRole(),
                u.getStatus() == 1 ? "正常" : "已注销",
                u.getCreatedTime() != null ? u.getCreatedTime().toString() : "",
                u.getUpdatedTime() != null ? u.getUpdatedTime().toString() : ""
            );
        }
        // Flushing and closing the servlet writer commits the whole response.
        writer.flush();
        writer.close();
    }

    // CSV字段含逗号、引号或换行时加引号转义
    private static String csv(String value) {
        // The (?s) flag lets the pattern see across line breaks, so only values that contain a
        // comma, quote, CR or LF are changed; null comes back as null, which printf then writes as
        // the text null.
        if (value == null || !value.matches("(?s).*[,\"\r\n].*")) return value;
        // Doubles each embedded quote and wraps the value, so a"b,c becomes "a""b,c".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    // 相册管理
    @GetMapping("/albums")
    public ResponseEntity<?> listAlbums(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                        @RequestParam(value = "status", required = false) Integer status,
                                        @RequestParam(value = "userId", required = false) Long userId) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Loads every album and filters in memory, calling findById once for each album that
        // passes the userId filter to get its owner's status.
        List<Album> albums = albumService.findAll();
        List<Object> result = new ArrayList<>();
        for (Album a : albums) {
            if (userId != null && !userId.equals(a.getUserId())) continue;
            // The owner status defaults to 1 when the lookup fails, finds no user or finds a null
            // status, so such albums count as belonging to an active user.
            Integer userStatus = 1;
            try {
                User user = userService.findById(a.getUserId());
                if (user != null && user.getStatus() != null) {
                    userStatus = user.getStatus();
                }
            } catch (Exception ignore) {}
            // The status filter applies only when it is given and not -1; for example, status 0
            // keeps only albums whose owner has status 0.
            if (status != null && status != -1) {
                if (!userStatus.equals(status)) continue;
            }
            java.util.Map<String, Object> vo = new java.util.HashMap<>();
            vo.put("id", a.getId());
            vo.put("name", a.getName());
            vo.put("userId", a.getUserId());
            vo.put("parentId", a.getParentId());
            vo.put("cover", a.getCoverImage());
            vo.put("description", a.getDescription());
            vo.put("createdTime", a.getCreatedTime());
            vo.put("updatedTime", a.getUpdatedTime());
            vo.put("userStatus", userStatus);
            result.add(vo);
        }
        logger.info("[ADMIN] 查询相册列表");
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/albums/{id}")
    public ResponseEntity<?> deleteAlbum(@RequestHeader(value = "Authorization", required = false) String authHeader, @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        albumService.deleteAlbum(id);
        logger.info("[ADMIN] 删除相册: {}", id);
        return ResponseEntity.ok("删除成功");
    }

    // 分页接口
    @GetMapping("/albums/page")
    public ResponseEntity<?> getAlbumsPaged(@RequestHeader(value = "Authorization", required = false) String authHeader,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // The offset is computed here from the 1-based page: page 3 with pageSize 20 asks the
        // service for rows 40 onward.
        int offset = (page - 1) * pageSize;
        List<Album> list = albumService.findAllPagedAdmin(offset, pageSize);
        // The total is counted separately from the page so the client can work out the page count.
        long total = albumService.countAllAdmin();
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        result.put("list", list);
        result.put("total", total);
        return ResponseEntity.ok(result);
    }

    // 图片管理
    @GetMapping("/images")
    public ResponseEntity<?> listImages(@RequestHeader(value = "Authorization", required = false) String authHeader, @RequestParam(value = "userId", required = false) Long userId) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // With a userId, every image is loaded and filtered in memory; without one, the full list
        // is returned.
        List<Image> images = userId != null ? imageService.findAll().stream().filter(img -> userId.equals(img.getUserId())).toList() : imageService.findAll();
        List<Object> result = new ArrayList<>();
        for (Image img : images) {
            java.util.Map<String, Object> vo = new java.util.HashMap<>();
            vo.put("id", img.getId());
            vo.put("albumId", img.getAlbumId());
            vo.put("userId", img.getUserId());
            vo.put("filePath", img.getFilePath());
            vo.put("thumbnailPath", img.getThumbnailPath());
            vo.put("name", img.getOriginalName());
            vo.put("createdTime", img.getCreatedTime());
            result.add(vo);
        }
        logger.info("[ADMIN] 查询图片列表");
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/images/{id}")
    public ResponseEntity<?> deleteImage(@RequestHeader(value = "Authorization", required = false) String authHeader, @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        imageService.deleteImage(id);
        logger.info("[ADMIN] 删除图片: {}", id);
        return ResponseEntity.ok("删除成功");
    }

    // 分页接口
    @GetMapping("/images/page")
    public ResponseEntity<?> getImagesPaged(@RequestHeader(value = "Authorization", required = false) String authHeader,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize,
            @RequestParam(required = false) Long userId) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        int offset = (page - 1) * pageSize;
        // userId may be null and is passed through as is to both the paged query and the count.
        List<Image> list = imageService.findAllPagedAdmin(offset, pageSize, userId);
        // 统一filePath/thumbnailPath为web路径
        for (Image img : list) {
            if (img.getFilePath() != null && img.getFilePath().contains("upload")) {
                String webPath = img.getFilePath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
                    // The change is made on the Image objects returned by the service, just before
                    // they are serialized into the response.
                    img.setFilePath(webPath);
                }
            }
            if (img.getThumbnailPath() != null && img.getThumbnailPath().contains("upload")) {
                String webPath = img.getThumbnailPath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
                    img.setThumbnailPath(webPath);
                }
            }
        }
        // Counted with the same userId filter as the page, so the total matches the filtered list.
        long total = imageService.countAllAdmin(userId);
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        result.put("list", list);
        result.put("total", total);
        return ResponseEntity.ok(result);
    }

    // 分享管理
    @GetMapping("/shares")
    public ResponseEntity<?> listShares(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Every share link is returned with no filtering or paging, copied field by field into a
        // map.
        List<ShareLink> shares = shareLinkService.findAll();
        List<Object> result = new ArrayList<>();
        for (ShareLink s : shares) {
            java.util.Map<String, Object> vo = new java.util.HashMap<>();
            vo.put("id", s.getId());
            vo.put("type", s.getType());
            vo.put("targetId", s.getTargetId());
            vo.put("code", s.getCode());
            vo.put("password", s.getPassword());
            vo.put("createdBy", s.getCreatedBy());
            vo.put("createdTime", s.getCreatedTime());
            vo.put("expireTime", s.getExpireTime());
            vo.put("status", s.getStatus());
            result.add(vo);
        }
        logger.info("[ADMIN] 查询分享列表");
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/shares/{id}")
    public ResponseEntity<?> deleteShare(@RequestHeader(value = "Authorization", required = false) String authHeader, @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        shareLinkService.deleteShareLink(id);
        return ResponseEntity.ok("删除成功");
    }

    @PostMapping("/shares/{id}/invalidate")
    public ResponseEntity<?> invalidateShare(@RequestHeader(value = "Authorization", required = false) String authHeader, @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Unlike deleteShare, this calls disableShareLink, so the link's record is not removed
        // here.
        shareLinkService.disableShareLink(id);
        return ResponseEntity.ok("已失效");
    }

    // 统计数据
    @GetMapping("/stats")
    public ResponseEntity<?> getStats(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        java.util.Map<String, Object> stats = new java.util.HashMap<>();
        // Each figure comes from its own service count call, gathered into one map.
        stats.put("userCount", userService.countUsers());
        stats.put("albumCount", albumService.countAlbums());
        stats.put("imageCount", imageService.countImages());
        stats.put("shareCount", shareLinkService.countShares());
        return ResponseEntity.ok(stats);
    } 

    // 用户操作日志管理
    @GetMapping("/user-logs")
    public ResponseEntity<?> listUserLogs(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                         @RequestParam(defaultValue = "1") int page,
                                         @RequestParam(defaultValue = "20") int pageSize,
                                         @RequestParam(required = false) String username,
                                         @RequestParam(required = false) String opType,
                                         @RequestParam(required = false) String ip,
                                         @RequestParam(required = false) String startDate,
                                         @RequestParam(required = false) String endDate) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        // The 1-based page is passed straight to the log service, unlike the album and image
        // paging, which turn it into an offset here.
        List<com.lanbetec.entity.UserOperationLog> logs = userOperationLogService.findLogs(page, pageSize, username, opType, ip, startDate, endDate);
        // The count uses the same five filters as the query, so total describes the filtered
        // result and not the whole table.
        long total = userOperationLogService.countLogs(username, opType, ip, startDate, endDate);
        
        return ResponseEntity.ok(java.util.Map.of(
            "list", logs,
            "total", total
        ));
    }

    @DeleteMapping("/user-logs/{id}")
    public ResponseEntity<?> deleteUserLog(@RequestHeader(value = "Authorization", required = false) String authHeader, 
                                          @PathVariable Long id) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        int result = userOperationLogService.deleteLog(id);
        // A zero count from deleteLog means no row had that id, which is reported as 404.
        if (result > 0) {
            return ResponseEntity.ok(java.util.Map.of("message", "删除成功"));
        } else {
            return ResponseEntity.status(404).body("日志不存在");
        }
    }

    @DeleteMapping("/user-logs/batch")
    public ResponseEntity<?> deleteUserLogs(@RequestHeader(value = "Authorization", required = false) String authHeader, 
                                           @RequestBody java.util.Map<String, Object> body) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        @SuppressWarnings("unchecked")
        List<Integer> idList = (List<Integer>) body.get("ids");
        if (idList == null || idList.isEmpty()) {
            return ResponseEntity.badRequest().body("请选择要删除的日志");
        }
        
        // Widens each id to Long for the service, and the service's affected-row count is echoed
        // back as count.
        List<Long> ids = idList.stream().map(Integer::longValue).toList();
        int result = userOperationLogService.deleteLogs(ids);
        return ResponseEntity.ok(java.util.Map.of("message", "成功删除 " + result + " 条日志", "count", result));
    }

    @DeleteMapping("/user-logs/clean")
    public ResponseEntity<?> cleanUserLogs(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                          @RequestParam String beforeDate) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        // beforeDate is passed to the service as an unparsed string, so its format and parsing are
        // up to the service.
        int result = userOperationLogService.deleteLogsBefore(beforeDate);
        return ResponseEntity.ok(java.util.Map.of("message", "成功清理 " + result + " 条日志", "count", result));
    }

    @DeleteMapping("/user-logs/type/{opType}")
    public ResponseEntity<?> deleteUserLogsByType(@RequestHeader(value = "Authorization", required = false) String authHeader, 
                                                  @PathVariable String opType) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        int result = userOperationLogService.deleteLogsByType(opType);
        return ResponseEntity.ok(java.util.Map.of("message", "成功删除 " + result + " 条日志", "count", result));
    }

    @GetMapping("/user-logs/stats")
    public ResponseEntity<?> getUserLogStats(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        List<java.util.Map<String, Object>> typeStats = userOperationLogService.countByOpType();
        // Passing null for every filter makes countLogs return the total across all logs, shown
        // next to the per-type counts.
        long total = userOperationLogService.countLogs(null, null, null, null, null);
        
        return ResponseEntity.ok(java.util.Map.of(
            "typeStats", typeStats,
            "total", total
        ));
    }

    @GetMapping("/users/online-status")
    public ResponseEntity<?> getUsersOnlineStatus(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        // 获取所有用户的最后活动时间（从操作日志中获取）
        List<UserOperationLog> lastActiveLogs = userOperationLogService.findLastActiveTimeByUsers();
        
        // 转换为Map格式：userId -> 最后活动时间
        Map<Long, java.util.Date> result = new java.util.HashMap<>();
        // Builds a map from userId to the log's createdTime; logs without a user id are skipped,
        // and a later entry for the same user replaces an earlier one.
        for (UserOperationLog log : lastActiveLogs) {
            if (log.getUserId() != null) {
                result.put(log.getUserId(), log.getCreatedTime());
            }
        }
        
        return ResponseEntity.ok(result);
    }

    // ========== NSFW检测配置管理 ==========
    
    @GetMapping("/nsfw/config")
    public ResponseEntity<?> getNsfwConfig(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        // Without the optional config bean there is nothing to read, so this returns 500 instead
        // of failing on a null service.
        if (systemConfigService == null) {
            return ResponseEntity.status(500).body("系统配置服务不可用");
        }
        
        Map<String, Object> config = systemConfigService.getNsfwConfig();
        
        // 添加服务可用性状态
        if (nsfwDetectionService != null) {
            // Adds serviceAvailable to the map returned by getNsfwConfig, reporting false when no
            // detection bean is present.
            config.put("serviceAvailable", nsfwDetectionService.isServiceAvailable());
        } else {
            config.put("serviceAvailable", false);
        }
        
        logger.info("[ADMIN] 查询NSFW配置");
        return ResponseEntity.ok(config);
    }
    
    @PutMapping("/nsfw/config")
    public ResponseEntity<?> updateNsfwConfig(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                             @RequestBody Map<String, Object> config) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        if (systemConfigService == null) {
            return ResponseEntity.status(500).body("系统配置服务不可用");
        }
        
        // The request map is handed to updateNsfwConfig whole and logged, so which keys count is
        // decided by the service.
        systemConfigService.updateNsfwConfig(config);
        logger.info("[ADMIN] 更新NSFW配置: {}", config);
        return ResponseEntity.ok(Map.of("message", "配置更新成功"));
    }
    
    @GetMapping("/nsfw/status")
    public ResponseEntity<?> getNsfwStatus(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) {
            return ResponseEntity.status(403).body("无权限");
        }
        
        // Only needs the detection bean, so it still answers when the config service is missing,
        // reporting false when detection is absent.
        Map<String, Object> status = new java.util.HashMap<>();
        if (nsfwDetectionService != null) {
            status.put("serviceAvailable", nsfwDetectionService.isServiceAvailable());
        } else {
            status.put("serviceAvailable", false);
        }
        
        return ResponseEntity.ok(status);
    }
}
