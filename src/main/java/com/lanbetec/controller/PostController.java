/*
 * Serves the REST endpoints under /api/square/posts for creating, editing, listing, deleting,
 * liking and favoriting posts, plus admin moderation. Each handler first works out the caller from
 * the Authorization header. User handlers map the token subject to a user id through UserService,
 * while admin handlers read only the role claim from the token. The work itself goes to
 * PostService. After each successful user write, logOperation records an entry with the client IP
 * and user agent through UserOperationLogService. Unknown callers get 401, non-admin callers on
 * admin routes get 403, and rejected images get 422.
 */
package com.lanbetec.controller;

import com.lanbetec.dto.PostCreateRequest;
import com.lanbetec.entity.Post;
import com.lanbetec.entity.User;
import com.lanbetec.entity.UserOperationLog;
import com.lanbetec.exception.NsfwImageException;
import com.lanbetec.service.PostService;
import com.lanbetec.service.UserOperationLogService;
import com.lanbetec.service.UserService;
import com.lanbetec.utils.JwtUtil;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 广场动态控制器
 */
@RestController
@RequestMapping("/api/square/posts")
public class PostController {
    /**
     * Does all post reads and writes; the controller only forwards ids, paging values and the
     * resolved caller id.
     */
    @Autowired
    private PostService postService;
    
    /**
     * Used both to turn a token subject into a user id and to look up the username for operation
     * logs.
     */
    @Autowired
    private UserService userService;
    
    @Autowired
    private JwtUtil jwtUtil;
    
    @Autowired
    private UserOperationLogService userOperationLogService;
    
    /**
     * Returns null when the header is absent or not in Bearer form, or when no user matches the
     * token subject. The substring(7) skips the seven characters of "Bearer ", so "Bearer abc"
     * yields the token "abc". Any exception raised by the token parsing is not caught here and
     * leaves the handler.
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
    
    /**
     * Reads the role claim straight from the token without a user lookup, so a token whose subject
     * no longer names a user still yields its role. Returns null for a missing or non-Bearer
     * header.
     */
    private String getRoleFromToken(String authHeader) {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7);
            Claims claims = jwtUtil.getClaimsFromToken(token);
            return claims.get("role", String.class);
        }
        return null;
    }
    
    /**
     * Tries X-Forwarded-For, then X-Real-IP, then the socket address. A header that is missing,
     * empty or "unknown" (in any case) counts as absent.
     */
    private String getClientIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        if (ip != null && ip.contains(",")) {
            ip = ip.split(",")[0].trim();
        }
        // Both spellings of the IPv6 loopback are stored as the IPv4 form, so local requests log
        // one value.
        if ("0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip)) {
            ip = "127.0.0.1";
        }
        return ip;
    }
    
    /**
     * Looks the user up again only to copy the username into the log row. The username is null
     * when the id matches no user.
     */
    private void logOperation(Long userId, String opType, String opDesc, HttpServletRequest request) {
        try {
            User user = userService.findById(userId);
            UserOperationLog log = new UserOperationLog();
            log.setUserId(userId);
            log.setUsername(user != null ? user.getUsername() : null);
            log.setOpType(opType);
            log.setOpDesc(opDesc);
            log.setIp(getClientIp(request));
            log.setUserAgent(request.getHeader("User-Agent"));
            // Any exception from the lookup or the save is swallowed by the catch below, so a
            // failed log write never changes the response of the calling handler.
            userOperationLogService.log(log);
        } catch (Exception e) {
            // 日志记录失败不影响主流程
        }
    }
    
    /**
     * 发布动态
     */
    @PostMapping
    public ResponseEntity<?> createPost(@RequestHeader("Authorization") String authHeader,
                                        @RequestPart("data") PostCreateRequest request,
                                        @RequestPart(value = "files", required = false) MultipartFile[] files,
                                        HttpServletRequest httpRequest) {
        // The header is required, so a request without it is rejected by Spring before this body
        // runs. A present but unusable header ends in the 401 below.
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        try {
            // The log entry is written only after the service returns a post, because the
            // description needs the new post id.
            Post post = postService.createPost(userId, request, files);
            logOperation(userId, "CREATE_POST", "发布动态，ID: " + post.getId(), httpRequest);
            return ResponseEntity.ok(post);
        } catch (NsfwImageException e) {
            // Answers with a JSON object whose message is the exception's own text.
            return ResponseEntity.status(422).body(Map.of("message", e.getMessage()));
        } catch (Exception e) {
            // Other exceptions whose message contains the phrase are also mapped to 422, with a
            // fixed message in place of the original text. Every other exception is rethrown
            // unchanged.
            if (e.getMessage() != null && e.getMessage().contains("不良内容")) {
                return ResponseEntity.status(422).body(Map.of("message", "图片包含不良内容，已被系统拒绝"));
            }
            throw e;
        }
    }
    
    /**
     * 修改动态
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updatePost(@RequestHeader("Authorization") String authHeader,
                                        @PathVariable Long id,
                                        @RequestPart("data") PostCreateRequest request,
                                        @RequestPart(value = "files", required = false) MultipartFile[] files,
                                        HttpServletRequest httpRequest) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        // If the service throws, nothing is logged: a rejected image answers 422 as on create, and
        // any other exception propagates out of the method.
        try {
            // Ownership of post id by userId is not checked here; the service gets both and
            // decides.
            postService.updatePost(id, userId, request, files);
        } catch (NsfwImageException e) {
            return ResponseEntity.status(422).body(Map.of("message", e.getMessage()));
        }
        // Reached only when updatePost returned normally, so the log records completed edits only.
        logOperation(userId, "UPDATE_POST", "修改动态，ID: " + id, httpRequest);
        return ResponseEntity.ok("修改成功");
    }
    
    /**
     * 获取公开动态
     */
    @GetMapping
    public ResponseEntity<?> getPublicPosts(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                           @RequestParam(defaultValue = "1") int page,
                                           @RequestParam(defaultValue = "20") int pageSize) {
        // The header is optional here. A missing, malformed or unmatched token gives a null
        // userId, and the listing is still served with that null.
        Long userId = getUserIdFromToken(authHeader);
        // page and pageSize go to the service exactly as received (defaults 1 and 20), with no
        // range check in this layer.
        return ResponseEntity.ok(postService.getPublicPosts(page, pageSize, userId));
    }
    
    /**
     * 获取动态详情
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getPost(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                    @PathVariable Long id) {
        Long userId = getUserIdFromToken(authHeader);
        // The caller id, possibly null, is passed along with the post id. A null result becomes
        // 404.
        Post post = postService.findById(id, userId);
        if (post == null) {
            return ResponseEntity.status(404).body("动态不存在");
        }
        
        // 增加浏览量
        postService.incrementViewCount(id);
        
        return ResponseEntity.ok(post);
    }
    
    /**
     * 获取我的动态
     */
    @GetMapping("/my")
    public ResponseEntity<?> getMyPosts(@RequestHeader("Authorization") String authHeader,
                                       @RequestParam(defaultValue = "1") int page,
                                       @RequestParam(defaultValue = "20") int pageSize) {
        // Unlike the public lists, this route requires a resolved user, because the list is chosen
        // by the caller's own id.
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        return ResponseEntity.ok(postService.getMyPosts(userId, page, pageSize));
    }
    
    /**
     * 获取关注的用户的动态（关注流）
     */
    @GetMapping("/following")
    public ResponseEntity<?> getFollowingPosts(@RequestHeader("Authorization") String authHeader,
                                              @RequestParam(defaultValue = "1") int page,
                                              @RequestParam(defaultValue = "20") int pageSize) {
        // Needs the caller's id to know whose followed accounts to read, so an unresolved caller
        // gets 401.
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        return ResponseEntity.ok(postService.getFollowingPosts(userId, page, pageSize));
    }
    
    /**
     * 获取指定用户的动态
     */
    @GetMapping("/user/{targetUserId}")
    public ResponseEntity<?> getUserPosts(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                         @PathVariable Long targetUserId,
                                         @RequestParam(defaultValue = "1") int page,
                                         @RequestParam(defaultValue = "20") int pageSize) {
        // targetUserId picks whose posts are listed, and userId is the viewer, which is null for
        // anonymous callers.
        Long userId = getUserIdFromToken(authHeader);
        return ResponseEntity.ok(postService.getUserPosts(targetUserId, userId, page, pageSize));
    }
    
    /**
     * 获取我收藏的动态
     */
    @GetMapping("/favorites")
    public ResponseEntity<?> getFavoritePosts(@RequestHeader("Authorization") String authHeader,
                                             @RequestParam(defaultValue = "1") int page,
                                             @RequestParam(defaultValue = "20") int pageSize) {
        // Favorites belong to the caller, so this route answers 401 when no user can be resolved.
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        return ResponseEntity.ok(postService.getFavoritePosts(userId, page, pageSize));
    }
    
    /**
     * 获取标签相关动态
     */
    @GetMapping("/tag/{tagId}")
    public ResponseEntity<?> getPostsByTag(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                          @PathVariable Long tagId,
                                          @RequestParam(defaultValue = "1") int page,
                                          @RequestParam(defaultValue = "20") int pageSize) {
        // Note the argument order differs from getUserPosts: paging comes before the viewer id
        // here.
        Long userId = getUserIdFromToken(authHeader);
        return ResponseEntity.ok(postService.getPostsByTag(tagId, page, pageSize, userId));
    }
    
    /**
     * 删除动态
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deletePost(@RequestHeader("Authorization") String authHeader,
                                       @PathVariable Long id,
                                       HttpServletRequest httpRequest) {
        // Whether the caller may delete the post is left to deletePost, which receives both ids.
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        // If the service throws, the exception leaves the method before the log line, so only
        // completed deletions are logged.
        postService.deletePost(id, userId);
        logOperation(userId, "DELETE_POST", "删除动态，ID: " + id, httpRequest);
        return ResponseEntity.ok("删除成功");
    }
    
    /**
     * 点赞动态
     */
    @PostMapping("/{id}/like")
    public ResponseEntity<?> likePost(@RequestHeader("Authorization") String authHeader,
                                     @PathVariable Long id,
                                     HttpServletRequest httpRequest) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        // Liking and unliking use the same URL with POST and DELETE. Repeat requests are passed
        // straight to the service, and each successful call writes its own log entry.
        postService.likePost(id, userId);
        logOperation(userId, "LIKE_POST", "点赞动态，ID: " + id, httpRequest);
        return ResponseEntity.ok("点赞成功");
    }
    
    /**
     * 取消点赞
     */
    @DeleteMapping("/{id}/like")
    public ResponseEntity<?> unlikePost(@RequestHeader("Authorization") String authHeader,
                                       @PathVariable Long id,
                                       HttpServletRequest httpRequest) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        // Mirrors likePost. The success text is returned whenever the service call does not throw.
        postService.unlikePost(id, userId);
        logOperation(userId, "UNLIKE_POST", "取消点赞动态，ID: " + id, httpRequest);
        return ResponseEntity.ok("取消点赞");
    }
    
    /**
     * 收藏动态
     */
    @PostMapping("/{id}/favorite")
    public ResponseEntity<?> favoritePost(@RequestHeader("Authorization") String authHeader,
                                         @PathVariable Long id,
                                         HttpServletRequest httpRequest) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        // Favoriting follows the same pattern as liking: service call, then log, then a fixed
        // success text.
        postService.favoritePost(id, userId);
        logOperation(userId, "FAVORITE_POST", "收藏动态，ID: " + id, httpRequest);
        return ResponseEntity.ok("收藏成功");
    }
    
    /**
     * 取消收藏
     */
    @DeleteMapping("/{id}/favorite")
    public ResponseEntity<?> unfavoritePost(@RequestHeader("Authorization") String authHeader,
                                           @PathVariable Long id,
                                           HttpServletRequest httpRequest) {
        Long userId = getUserIdFromToken(authHeader);
        if (userId == null) {
            return ResponseEntity.status(401).body("未登录");
        }
        // Mirrors favoritePost with the DELETE verb on the same path.
        postService.unfavoritePost(id, userId);
        logOperation(userId, "UNFAVORITE_POST", "取消收藏动态，ID: " + id, httpRequest);
        return ResponseEntity.ok("取消收藏");
    }
    
    /**
     * 管理员：获取所有动态
     */
    @GetMapping("/admin/all")
    public ResponseEntity<?> getAllPostsAdmin(@RequestHeader("Authorization") String authHeader,
                                             @RequestParam(required = false) Integer status,
                                             @RequestParam(defaultValue = "1") int page,
                                             @RequestParam(defaultValue = "20") int pageSize) {
        // The role check compares against "ADMIN" exactly, so a null role, a missing header or any
        // other role value gets 403.
        String role = getRoleFromToken(authHeader);
        if (!"ADMIN".equals(role)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // status is optional and is passed as null when omitted.
        return ResponseEntity.ok(postService.getAllPostsAdmin(status, page, pageSize));
    }
    
    /**
     * 管理员：删除动态（逻辑删除）
     */
    @DeleteMapping("/admin/{id}")
    public ResponseEntity<?> deletePostAdmin(@RequestHeader("Authorization") String authHeader,
                                            @PathVariable Long id) {
        // None of the admin handlers call logOperation, so moderation actions leave no entry in
        // the user operation log from this class.
        String role = getRoleFromToken(authHeader);
        if (!"ADMIN".equals(role)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Per the route's own note, this is the logical delete; the /hard route below goes through
        // a separate service method.
        postService.deletePostAdmin(id);
        return ResponseEntity.ok("删除成功");
    }
    
    /**
     * 管理员：彻底删除动态
     */
    @DeleteMapping("/admin/{id}/hard")
    public ResponseEntity<?> hardDeletePostAdmin(@RequestHeader("Authorization") String authHeader,
                                                @PathVariable Long id) {
        String role = getRoleFromToken(authHeader);
        if (!"ADMIN".equals(role)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Shares the role gate with the logical delete. The only differences are the extra /hard
        // path segment and the service method called.
        postService.hardDeletePostAdmin(id);
        return ResponseEntity.ok("彻底删除成功");
    }
    
    /**
     * 管理员：恢复动态
     */
    @PostMapping("/admin/{id}/restore")
    public ResponseEntity<?> restorePostAdmin(@RequestHeader("Authorization") String authHeader,
                                             @PathVariable Long id) {
        String role = getRoleFromToken(authHeader);
        if (!"ADMIN".equals(role)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Paired with deletePostAdmin; the service decides what restoring means for the stored
        // post.
        postService.restorePostAdmin(id);
        return ResponseEntity.ok("恢复成功");
    }
    
    /**
     * 管理员：审核通过
     */
    @PostMapping("/admin/{id}/approve")
    public ResponseEntity<?> approvePostAdmin(@RequestHeader("Authorization") String authHeader,
                                             @PathVariable Long id) {
        String role = getRoleFromToken(authHeader);
        if (!"ADMIN".equals(role)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // approve and reject are separate POST routes, each taking only the post id, with no
        // reason or payload.
        postService.approvePostAdmin(id);
        return ResponseEntity.ok("审核通过");
    }
    
    /**
     * 管理员：审核拒绝
     */
    @PostMapping("/admin/{id}/reject")
    public ResponseEntity<?> rejectPostAdmin(@RequestHeader("Authorization") String authHeader,
                                            @PathVariable Long id) {
        String role = getRoleFromToken(authHeader);
        if (!"ADMIN".equals(role)) {
            return ResponseEntity.status(403).body("无权限");
        }
        // Like approve, the success text is returned whenever the service call does not throw.
        postService.rejectPostAdmin(id);
        return ResponseEntity.ok("已拒绝");
    }
}
