/*
 * Exposes album CRUD over HTTP for the signed-in user. Each handler first turns the Authorization
 * header into a user id through getUserIdFromToken, answers 401 when that yields null, and
 * otherwise delegates to AlbumService. Handlers that act on one existing album load it by id and
 * compare its stored owner with the caller before changing or returning it. Owner and id on
 * incoming bodies are overwritten from the token and path, and descriptions pass through
 * XssUtil.sanitize before they are stored.
 */
package com.lanbetec.controller;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.User;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.UserService;
import com.lanbetec.utils.JwtUtil;
import com.lanbetec.utils.XssUtil;

import io.jsonwebtoken.Claims;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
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
@RequestMapping("/api/albums")
public class AlbumController {
    @Autowired
    private AlbumService albumService;
    @Autowired
    private UserService userService;
    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Strips the 7-character "Bearer " prefix, reads the token subject as a username and maps it
     * to a user id. Returns null when the header is absent, uses another scheme, or names no known
     * user; every handler treats null as 401.
     */
    private Long getUserIdFromToken(String authHeader) {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7);
            Claims claims = jwtUtil.getClaimsFromToken(token);
            String username = claims.getSubject();
            User user = userService.findByUsername(username);
            return user != null ? user.getId() : null;
        }
        return null;
    }

    @GetMapping
    public ResponseEntity<?> listUserAlbums(@RequestHeader("Authorization") String authHeader) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        List<Album> albums = albumService.findByUserId(userId);
        return ResponseEntity.ok(albums);
    }

    /**
     * Lists only the caller's albums whose parent is parentId, which defaults to 0 when the query
     * parameter is omitted.
     */
    @GetMapping("/tree")
    public ResponseEntity<?> listUserAlbumsTree(@RequestHeader("Authorization") String authHeader,
                                               @RequestParam(defaultValue = "0") Long parentId) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        List<Album> albums = albumService.findByParentIdAndUserId(parentId, userId);
        return ResponseEntity.ok(albums);
    }

    @PostMapping
    public ResponseEntity<?> createAlbum(@RequestHeader("Authorization") String authHeader,
                                        @RequestBody Album album) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        System.out.println("createAlbum called, userId=" + userId + ", album=" + album);
        // The owner comes from the token, so any userId sent in the body is replaced before
        // saving.
        album.setUserId(userId);
        album.setDescription(XssUtil.sanitize(album.getDescription()));
        albumService.createAlbum(album);
        return ResponseEntity.ok(album);
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> updateAlbum(@RequestHeader("Authorization") String authHeader,
                                        @PathVariable Long id,
                                        @RequestBody Album album) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        Album old = albumService.findById(id);
        // A missing album and an album owned by someone else both give 403, so the caller cannot
        // tell them apart.
        if (old == null || !old.getUserId().equals(userId)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Path id and token owner override the body, so the update can only target the checked
        // album and cannot move it to another user.
        album.setId(id);
        album.setUserId(userId);
        album.setDescription(XssUtil.sanitize(album.getDescription()));
        albumService.updateAlbum(album);
        return ResponseEntity.ok(album);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteAlbum(@RequestHeader("Authorization") String authHeader,
                                        @PathVariable Long id) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        Album old = albumService.findById(id);
        if (old == null || !old.getUserId().equals(userId)) {
            return ResponseEntity.status(403).body("无权限");
        }
        albumService.deleteAlbum(id);
        return ResponseEntity.ok("删除成功");
    }

    /**
     * Although the header is optional here, a request without it reaches getUserIdFromToken as
     * null and still gets 401. Unlike update and delete, a missing album answers 404 before the
     * ownership check can answer 403.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getAlbumById(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                         @PathVariable Long id) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        Album album = albumService.findById(id);
        if (album == null) {
            return ResponseEntity.notFound().build();
        }
        if (!album.getUserId().equals(userId)) {
            return ResponseEntity.status(403).body("无权限");
        }
        return ResponseEntity.ok(album);
    }

    /**
     * Request body for the cover endpoint, e.g. {"coverImage": 42}; the handler reads the public
     * field directly.
     */
    public static class CoverImageRequest {
        public Long coverImage;
        public Long getCoverImage() { return coverImage; }
        public void setCoverImage(Long coverImage) { this.coverImage = coverImage; }
    }

    @PostMapping("/{id}/cover")
    public ResponseEntity<?> setAlbumCover(@RequestHeader("Authorization") String authHeader,
                                           @PathVariable Long id,
                                           @RequestBody CoverImageRequest req) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) return ResponseEntity.status(401).body("未登录");
        Album album = albumService.findById(id);
        if (album == null || !album.getUserId().equals(userId)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // The cover value is passed on as sent; this handler checks only album ownership, not the
        // value itself.
        albumService.setAlbumCover(id, req.coverImage);
        return ResponseEntity.ok("封面设置成功");
    }
}
