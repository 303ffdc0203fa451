/*
 * Serves REST endpoints under /api/share for creating, opening, verifying, disabling, extending,
 * listing and deleting share links that point at an album, a single image or several images. Owner
 * endpoints resolve the caller from a "Bearer " JWT whose subject is a username looked up through
 * UserService. The owner check compares that user's id with the link's createdBy, and a "role"
 * claim of ADMIN also passes it. Public access looks a link up by its code, disables it on the
 * spot once expireTime has passed, checks the password, then loads the target and rewrites its
 * stored file paths into web paths. Status 0 means active, and any other value is treated as no
 * longer valid.
 */
package com.lanbetec.controller;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.Image;
import com.lanbetec.entity.ShareLink;
import com.lanbetec.entity.User;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.ShareLinkService;
import com.lanbetec.service.UserService;
import com.lanbetec.utils.JwtUtil;

import io.jsonwebtoken.Claims;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/share")
public class ShareLinkController {
    @Autowired
    private ShareLinkService shareLinkService;
    @Autowired
    private UserService userService;
    @Autowired
    private JwtUtil jwtUtil;
    @Autowired
    private ImageService imageService;
    @Autowired
    private AlbumService albumService;

    /**
     * Returns null rather than failing when the header is missing, lacks the "Bearer " prefix, or
     * names a user that is not found. Callers map null to 401. An exception thrown while parsing
     * the token is not caught here.
     */
    private Long getUserIdFromToken(String authHeader) {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ", so only the raw token is passed to the JWT parser.
            String token = authHeader.substring(7);
            Claims claims = jwtUtil.getClaimsFromToken(token);
            String username = claims.getSubject();
            User user = userService.findByUsername(username);
            return user != null ? user.getId() : null;
        }
        return null;
    }

    // 创建分享链接
    @PostMapping("/create")
    public ResponseEntity<?> createShareLink(@org.springframework.web.bind.annotation.RequestHeader("Authorization") String authHeader,
                                             @org.springframework.web.bind.annotation.RequestBody ShareLinkCreateRequest req) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        String targetIdStr;
        // For type "images" with a non-empty list, the ids are stored as one comma-joined string;
        // for example, [3, 8, 15] becomes "3,8,15", and accessShare splits it back.
        if ("images".equals(req.getType()) && req.getTargetIdList() != null && !req.getTargetIdList().isEmpty()) {
            targetIdStr = req.getTargetIdList().stream().map(String::valueOf).collect(Collectors.joining(","));
        } else {
            // Every other type, or "images" with an empty list, falls back to the single targetId.
            // A null targetId is passed on as null.
            targetIdStr = req.getTargetId() != null ? String.valueOf(req.getTargetId()) : null;
        }
        // The service receives the request's type, password and expire time with the caller's id
        // as creator, and the link it returns is sent back as the JSON body.
        ShareLink link = shareLinkService.createShareLink(req.getType(), targetIdStr, req.getPassword(), req.getExpireTime(), userId);
        return ResponseEntity.ok(link);
    }

    // 访问分享链接
    @PostMapping("/access")
    public ResponseEntity<?> accessShare(@org.springframework.web.bind.annotation.RequestBody Map<String, String> body) {
        // A missing key yields a null code or password. A null code is handed to getByCode
        // unchanged.
        String code = body.get("code");
        String password = body.get("password");
        ShareLink link = shareLinkService.getByCode(code);
        if (link == null) {
            return ResponseEntity.status(410).body("该分享链接已失效");
        }
        // 检查自动过期
        if (link.getStatus() == 0 && link.getExpireTime() != null && link.getExpireTime().before(new java.util.Date())) {
            shareLinkService.disableShareLink(link.getId());
            link.setStatus(1);
        }
        // 410 is the single answer for an unknown code, a disabled link and a link that has just
        // expired.
        if (link.getStatus() != 0) {
            return ResponseEntity.status(410).body("该分享链接已失效");
        }
        // A null or empty stored password means the link is open. Otherwise the match is exact
        // with no trimming, unlike verifySharePassword.
        if (link.getPassword() != null && !link.getPassword().isEmpty()) {
            if (password == null || !link.getPassword().equals(password)) {
                return ResponseEntity.status(401).body("密码错误");
            }
        }
        // Type matching here ignores case, while createShareLink joins a list of ids only when the
        // type is exactly "images".
        if ("album".equalsIgnoreCase(link.getType())) {
            Map<String, Object> result = new HashMap<>();
            Album album = null;
            java.util.List<Image> images = java.util.Collections.emptyList();
            try {
                // targetId is a string. A non-numeric or null value throws, and the catch below
                // swallows it so the album is reported as deleted.
                Long albumId = Long.valueOf(link.getTargetId());
                album = albumService.findById(albumId);
                if (album != null) {
                    images = imageService.findByAlbumId(albumId);
                    fixImagePaths(images);
                }
            } catch (Exception e) {
                // 任何异常都当作资源已删除
            }
            // A missing target still answers 200, with status 1 and resourceDeleted true, so a
            // client can tell a deleted resource from an invalid link (410).
            if (album == null) {
                result.put("type", "album");
                result.put("album", null);
                result.put("images", java.util.Collections.emptyList());
                result.put("status", 1);
                result.put("resourceDeleted", true);
                result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
                result.put("expireTime", link.getExpireTime());
                return ResponseEntity.ok(result);
            }
            result.put("type", "album");
            result.put("album", album);
            result.put("images", images);
            result.put("status", link.getStatus());
            result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
            result.put("expireTime", link.getExpireTime());
            return ResponseEntity.ok(result);
        } else if ("images".equalsIgnoreCase(link.getType())) {
            // 支持多图片，targetId为逗号分隔字符串
            String targetIdStr = link.getTargetId();
            java.util.List<Image> images;
            // "3,8,15" takes this branch and "3" the single-image branch. Blank pieces, as in
            // "3,,8", are dropped, but a non-numeric piece throws because this branch has no
            // catch.
            if (targetIdStr.contains(",")) {
                // 多图片
                java.util.List<Long> ids = java.util.Arrays.stream(targetIdStr.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
                images = imageService.findByIds(ids);
            } else {
                // 单图片
                Image img = imageService.findById(Long.valueOf(targetIdStr));
                images = img != null ? java.util.Collections.singletonList(img) : java.util.Collections.emptyList();
            }
            // Removes null entries so that fixImagePaths and the emptiness check see only real
            // images. The list is empty when none of the ids resolved.
            images = images.stream().filter(img -> img != null).collect(java.util.stream.Collectors.toList());
            fixImagePaths(images);
            Map<String, Object> result = new HashMap<>();
            // When at least one image is found, the share is served with just those images.
            if (images.isEmpty()) {
                result.put("type", "images");
                result.put("images", java.util.Collections.emptyList());
                result.put("status", 1);
                result.put("resourceDeleted", true);
                result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
                result.put("expireTime", link.getExpireTime());
                return ResponseEntity.ok(result);
            }
            result.put("type", "images");
            result.put("images", images);
            result.put("status", link.getStatus());
            result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
            result.put("expireTime", link.getExpireTime());
            return ResponseEntity.ok(result);
        } else if ("image".equalsIgnoreCase(link.getType())) {
            String targetIdStr = link.getTargetId();
            // Unlike the album branch, a non-numeric or null targetId here is not caught.
            Image image = imageService.findById(Long.valueOf(targetIdStr));
            Map<String, Object> result = new HashMap<>();
            if (image == null) {
                result.put("type", "image");
                result.put("image", null);
                result.put("status", 1);
                result.put("resourceDeleted", true);
                result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
                result.put("expireTime", link.getExpireTime());
                return ResponseEntity.ok(result);
            }
            fixImagePaths(java.util.Collections.singletonList(image));
            result.put("type", "image");
            result.put("image", image);
            result.put("status", link.getStatus());
            result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
            result.put("expireTime", link.getExpireTime());
            return ResponseEntity.ok(result);
        } else {
            // An unrecognised type returns the link's own metadata instead of a target. The
            // password is reported only as hasPassword.
            Map<String, Object> result = new HashMap<>();
            result.put("id", link.getId());
            result.put("type", link.getType());
            result.put("targetId", link.getTargetId());
            result.put("code", link.getCode());
            result.put("hasPassword", (link.getPassword() != null && !link.getPassword().isEmpty()));
            result.put("expireTime", link.getExpireTime());
            result.put("createdBy", link.getCreatedBy());
            result.put("createdTime", link.getCreatedTime());
            result.put("status", link.getStatus());
            return ResponseEntity.ok(result);
        }
    }

    // 手动失效分享链接
    @PostMapping("/disable/{id}")
    public ResponseEntity<?> disableShareLink(@PathVariable Long id, @org.springframework.web.bind.annotation.RequestHeader(value = "Authorization", required = false) String authHeader) {
        // The header is optional here, but a missing or non-Bearer header makes getUserIdFromToken
        // return null and ends in 401. As a result, the substring(7) below only ever runs on a
        // Bearer header.
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        ShareLink link = shareLinkService.findById(id);
        if (link == null) {
            return ResponseEntity.status(404).body("分享不存在");
        }
        // The token is parsed a second time to read the role claim. The creator passes without
        // needing it.
        if (!userId.equals(link.getCreatedBy()) && !"ADMIN".equals(jwtUtil.getClaimsFromToken(authHeader.substring(7)).get("role", String.class))) {
            return ResponseEntity.status(403).body("无权限操作");
        }
        // Disabling keeps the record and only changes its status, unlike deleteShare.
        shareLinkService.disableShareLink(id);
        return ResponseEntity.ok("已失效");
    }

    // 获取当前用户的所有分享链接
    @GetMapping("/my")
    public ResponseEntity<?> myShareLinks(@org.springframework.web.bind.annotation.RequestHeader("Authorization") String authHeader) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        java.util.List<ShareLink> links = shareLinkService.findByUserId(userId);
        return ResponseEntity.ok(links);
    }

    /**
     * Answers 200 in every case with {"success": true|false}, so an unknown code, an invalid link
     * and a wrong password look the same. Unlike accessShare, it trims both passwords before
     * comparing, so " abc " matches "abc".
     */
    @PostMapping("/verify")
    public ResponseEntity<?> verifySharePassword(@org.springframework.web.bind.annotation.RequestBody Map<String, String> body) {
        String code = body.get("code");
        String password = body.get("password");
        ShareLink link = shareLinkService.getByCode(code); // 根据 code 查询分享
        // Expiry is checked but not written back, so the stored status stays 0 until accessShare
        // sees the link.
        if (link == null || link.getStatus() != 0 || (link.getExpireTime() != null && link.getExpireTime().before(new java.util.Date()))) {
            return ResponseEntity.ok(java.util.Collections.singletonMap("success", false));
        }
        // A link without a password succeeds whatever password is sent, including none.
        if (link.getPassword() == null || link.getPassword().isEmpty()
                || (password != null && link.getPassword().trim().equals(password.trim()))) {
            return ResponseEntity.ok(java.util.Collections.singletonMap("success", true));
        } else {
            return ResponseEntity.ok(java.util.Collections.singletonMap("success", false));
        }
    }

    // 删除分享
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteShare(@PathVariable Long id, @org.springframework.web.bind.annotation.RequestHeader("Authorization") String authHeader) {
        // The token is resolved inline here so that the role claim is also available for the
        // permission check.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            return ResponseEntity.status(401).body("未登录");
        }
        String token = authHeader.substring(7);
        Claims claims = jwtUtil.getClaimsFromToken(token);
        String username = claims.getSubject();
        String role = claims.get("role", String.class);
        User user = userService.findByUsername(username);
        if (user == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        ShareLink link = shareLinkService.findById(id);
        if (link == null) {
            return ResponseEntity.status(404).body("分享不存在");
        }
        // The creator or an ADMIN may delete. A null role fails the check unless the caller is the
        // creator.
        if (!user.getId().equals(link.getCreatedBy()) && (role == null || !"ADMIN".equals(role))) {
            return ResponseEntity.status(403).body("无权限删除该分享");
        }
        // Removes the link record itself rather than marking it disabled.
        shareLinkService.deleteShareLink(id);
        return ResponseEntity.ok("删除成功");
    }

    // 延长分享链接过期时间
    @PostMapping("/extend/{id}")
    public ResponseEntity<?> extendShareLink(@PathVariable Long id, @org.springframework.web.bind.annotation.RequestBody Map<String, Object> body, @org.springframework.web.bind.annotation.RequestHeader("Authorization") String authHeader) {
        // Uses the same authentication and the same creator-or-ADMIN rule as deleteShare.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            return ResponseEntity.status(401).body("未登录");
        }
        String token = authHeader.substring(7);
        Claims claims = jwtUtil.getClaimsFromToken(token);
        String username = claims.getSubject();
        String role = claims.get("role", String.class);
        User user = userService.findByUsername(username);
        if (user == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        ShareLink link = shareLinkService.findById(id);
        if (link == null) {
            return ResponseEntity.status(404).body("分享不存在");
        }
        if (!user.getId().equals(link.getCreatedBy()) && (role == null || !"ADMIN".equals(role))) {
            return ResponseEntity.status(403).body("无权限操作");
        }
        // The value must parse with Instant.parse, in a form like yyyy-MM-ddTHH:mm:ssZ. A numeric
        // epoch sent as a JSON number arrives as a Long, whose toString does not parse, so the
        // request gets 400.
        Object expireTimeObj = body.get("expireTime");
        if (expireTimeObj == null) {
            return ResponseEntity.badRequest().body("缺少过期时间");
        }
        java.util.Date newExpireTime;
        try {
            newExpireTime = java.util.Date.from(java.time.Instant.parse(expireTimeObj.toString()));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("过期时间格式不正确");
        }
        // Only expireTime changes. Status is left as it is, so a link already disabled by lazy
        // expiry stays disabled even with a later time.
        link.setExpireTime(newExpireTime);
        shareLinkService.updateShareLink(link);
        return ResponseEntity.ok("延长成功");
    }

    private void fixImagePaths(java.util.List<com.lanbetec.entity.Image> images) {
        for (com.lanbetec.entity.Image img : images) {
            if (img.getFilePath() != null && img.getFilePath().contains("upload")) {
                String webPath = img.getFilePath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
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
    }
}
