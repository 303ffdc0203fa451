/*
 * Handles following between users over HTTP. The caller-centred endpoints resolve the
 * Authorization header to a user id through getUserIdFromToken, answer 401 when that fails, and
 * pass the id to FollowService. The endpoints that take a userId in the path need no header and
 * report on any user. Pagination defaults to page 1 with 20 entries.
 */
package com.lanbetec.controller;

import com.lanbetec.entity.User;
import com.lanbetec.service.FollowService;
import com.lanbetec.service.UserService;
import com.lanbetec.utils.JwtUtil;

import io.jsonwebtoken.Claims;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/square/follow")
public class FollowController {

    @Autowired
    private FollowService followService;

    @Autowired
    private UserService userService;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Same lookup as in the album controller: drops the "Bearer " prefix, reads the subject as a
     * username and returns that user's id. Returns null when the header is absent, uses another
     * scheme, or names no user.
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

    @PostMapping("/{targetUserId}")
    public ResponseEntity<?> follow(
            @RequestHeader("Authorization") String authHeader,
            @PathVariable Long targetUserId) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }

        // Following oneself is refused with 400 before the service is called; equals compares the
        // Long values, not their references.
        if (userId.equals(targetUserId)) {
            return ResponseEntity.badRequest().body("不能关注自己");
        }

        followService.follow(userId, targetUserId);
        return ResponseEntity.ok("关注成功");
    }

    @DeleteMapping("/{targetUserId}")
    public ResponseEntity<?> unfollow(
            @RequestHeader("Authorization") String authHeader,
            @PathVariable Long targetUserId) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }

        // Unlike follow, there is no self check here, and the reply is the same fixed text
        // whenever the service call returns.
        followService.unfollow(userId, targetUserId);
        return ResponseEntity.ok("取消关注");
    }

    @GetMapping("/check/{targetUserId}")
    public ResponseEntity<?> checkFollowing(
            @RequestHeader("Authorization") String authHeader,
            @PathVariable Long targetUserId) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }

        boolean isFollowing = followService.isFollowing(userId, targetUserId);
        // The result is wrapped in a map so the body is JSON like {"isFollowing": true} rather
        // than a bare boolean.
        Map<String, Object> result = new HashMap<>();
        result.put("isFollowing", isFollowing);
        return ResponseEntity.ok(result);
    }

    @GetMapping("/following")
    public ResponseEntity<?> getFollowingList(
            @RequestHeader("Authorization") String authHeader,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }

        // page and pageSize are passed through unchecked; their meaning and limits are left to
        // FollowService.
        return ResponseEntity.ok(followService.getFollowingList(userId, page, pageSize));
    }

    @GetMapping("/followers")
    public ResponseEntity<?> getFollowerList(
            @RequestHeader("Authorization") String authHeader,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }

        return ResponseEntity.ok(followService.getFollowerList(userId, page, pageSize));
    }

    /**
     * Paths with a user id are a separate route from /following and take no Authorization header,
     * so they answer without login.
     */
    @GetMapping("/following/{userId}")
    public ResponseEntity<?> getUserFollowingList(
            @PathVariable Long userId,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        return ResponseEntity.ok(followService.getFollowingList(userId, page, pageSize));
    }

    @GetMapping("/followers/{userId}")
    public ResponseEntity<?> getUserFollowerList(
            @PathVariable Long userId,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        return ResponseEntity.ok(followService.getFollowerList(userId, page, pageSize));
    }

    /**
     * Also open without a token; the stats object is returned from the service unchanged.
     */
    @GetMapping("/stats/{userId}")
    public ResponseEntity<?> getFollowStats(@PathVariable Long userId) {
        return ResponseEntity.ok(followService.getFollowStats(userId));
    }
}
