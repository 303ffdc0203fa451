/*
 * Integration tests for the admin endpoints under /api/admin/, driven over HTTP with the helpers
 * inherited from WebTestBase and checked against direct SQL through jdbc. Some tests also call
 * services directly for user purging, log queries and email codes. The helpers build fixtures:
 * deactivate soft-deletes a user and backdates the change, content gives a user an album, an image
 * and a share link, and assertGone checks the four owning tables and the image file. Every test
 * makes its own users, names and operation types with unique, so tests can share one database and
 * assert with contains or counts rather than exact totals.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.Image;
import com.lanbetec.entity.User;
import com.lanbetec.entity.UserOperationLog;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.EmailCodeService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.ShareLinkService;
import com.lanbetec.service.UserOperationLogService;
import com.lanbetec.service.impl.UserServiceImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Response bodies arrive as raw List and Map types and are cast to generic ones.
 */
@SuppressWarnings("unchecked")
class AdminTest extends WebTestBase {
    private static final String A = "/api/admin/";
    @Autowired
    AlbumService albumService;
    @Autowired
    ImageService imageService;
    @Autowired
    ShareLinkService shareLinkService;
    @Autowired
    UserOperationLogService logService;
    @Autowired
    EmailCodeService emailCodeService;
    @Autowired
    UserServiceImpl userServiceImpl;

    /**
     * Returns only the body; the status code is ignored.
     */
    private <T> T get(String url, String token, Class<T> type) {
        return call(GET, url, token, null, type).getBody();
    }

    /** The ids of the rows a list endpoint returns. */
    private List<Long> ids(String url, String token) {
        // JSON numbers may deserialize as Integer or Long, so the id is read through Number.
        return ((List<Map<String, Object>>) get(url, token, List.class)).stream()
                .map(r -> ((Number) r.get("id")).longValue()).toList();
    }

    /**
     * String.class lets an error body of any shape deserialize while only the status code is kept.
     */
    private int status(HttpMethod method, String url, String token, Object body) {
        return call(method, url, token, body, String.class).getStatusCode().value();
    }

    private long count(String sql, Object... args) {
        // The args bind to the ? placeholders in order.
        return jdbc.queryForObject(sql, Long.class, args);
    }

    private void deactivate(User user, int daysAgo) {
        // Setting status to 0 soft-deletes the user. updated_time is moved back daysAgo days, so
        // daysAgo 31 places the change 31 days before now; the purge test depends on this.
        jdbc.update("UPDATE `user` SET status = 0, updated_time = NOW() - INTERVAL ? DAY WHERE id = ?", daysAgo, user.getId());
    }

    /** Gives the user an album with one image and a share link of that album; returns the image. */
    private Image content(User user) throws Exception {
        Album album = new Album();
        album.setName(unique("a"));
        album.setUserId(user.getId());
        // Parent 0 is the top level, the same value the HTTP tests send for root albums.
        album.setParentId(0L);
        albumService.createAlbum(album);
        imageService.uploadImages(user.getId(), album.getId(),
                new MockMultipartFile[]{new MockMultipartFile("files", "x.png", "image/png", png(8, 8))});
        shareLinkService.createShareLink("album", String.valueOf(album.getId()), null, null, user.getId());
        return imageService.findByAlbumId(album.getId()).get(0);
    }

    private void assertGone(User user, Image image) {
        // Each entry is joined with " = ?" into a query such as "SELECT COUNT(*) FROM album WHERE
        // user_id = ?".
        for (String table : List.of("`user` WHERE id", "album WHERE user_id", "image WHERE user_id", "share_link WHERE created_by")) {
            assertThat(count("SELECT COUNT(*) FROM " + table + " = ?", user.getId())).as(table).isZero();
        }
        // Uses the file path read before deletion, so this checks that the file on disk is gone.
        assertThat(new File(image.getFilePath())).doesNotExist();
    }

    @Test
    void endpointsAnswer403WithoutAdminToken() {
        String user = token(newUser("USER"));
        for (String url : List.of("users", "users/export", "albums", "images", "shares", "user-logs", "user-logs/stats",
                "users/online-status", "albums/page", "images/page", "stats")) {
            assertThat(status(GET, A + url, user, null)).as(url).isEqualTo(403);
            assertThat(status(GET, A + url, null, null)).as(url).isEqualTo(403);
        }
        User target = newUser("USER");
        assertThat(status(DELETE, A + "users/" + target.getId(), user, null)).isEqualTo(403);
        assertThat(userService.findById(target.getId())).isNotNull();
        long share = shareLinkService.createShareLink("album", "1", null, null, target.getId()).getId();
        assertThat(status(POST, A + "shares/" + share + "/invalidate", user, null)).isEqualTo(403);
        assertThat(status(DELETE, A + "shares/" + share, null, null)).isEqualTo(403);
        // Status 0 means the link was not invalidated; the invalidate call elsewhere sets it to 1.
        assertThat(shareLinkService.findById(share).getStatus()).isZero();
    }

    @Test
    void listUsersByStatusAndPageThenExportCsv() {
        String admin = token(newUser("ADMIN"));
        User active = newUser("USER");
        User gone = newUser("USER");
        deactivate(gone, 1);
        // The large page size makes this test's rows appear no matter how many users other tests
        // have left.
        String url = A + "users?pageSize=100000";
        assertThat(ids(url, admin)).contains(active.getId()).doesNotContain(gone.getId());
        // No status returns active users, status=0 returns deactivated ones and status=-1 returns
        // both.
        assertThat(ids(url + "&status=0", admin)).contains(gone.getId()).doesNotContain(active.getId());
        List<Map<String, Object>> all = get(url + "&status=-1", admin, List.class);
        List<Object> statuses = all.stream().map(u -> u.get("status")).toList();
        // With status=-1, every active row comes before any deactivated one: the last index of 1
        // must be below the first index of 0, and gone ensures a 0 exists.
        assertThat(statuses.lastIndexOf(1)).isLessThan(statuses.indexOf(0));
        assertThat(ids(url + "&status=-1", admin)).contains(active.getId(), gone.getId());
        // Page 2 with size 1 must equal row 1 of the full list, so pages count from 1 and follow
        // the same order.
        assertThat(ids(A + "users?page=2&pageSize=1&status=-1", admin)).containsExactly(((Number) all.get(1).get("id")).longValue());

        String csv = new String(get(A + "users/export", admin, byte[].class), StandardCharsets.UTF_8);
        // split drops trailing empty strings, so the line count is the header plus one line per
        // row.
        String[] lines = csv.split("\n");
        // The export starts with the UTF-8 byte order mark before the header.
        assertThat(lines[0]).isEqualTo("\ufeffID,用户名,昵称,邮箱,角色,状态,创建时间,更新时间");
        // Only active users are exported.
        assertThat(lines.length - 1L).isEqualTo(count("SELECT COUNT(*) FROM `user` WHERE status = 1"));
        assertThat(csv).contains("\n" + active.getId() + "," + active.getUsername() + ",")
                .doesNotContain("\n" + gone.getId() + "," + gone.getUsername() + ",");
    }

    @Test
    void addUserAsUserAndRestoreDeactivated() {
        String admin = token(newUser("ADMIN"));
        String name = unique("n");
        // The request asks for ADMIN, but the stored role must come back as USER.
        Map<String, String> body = Map.of("username", name, "email", name + "@x.org", "password", "pw", "role", "ADMIN");
        assertThat(status(POST, A + "users", admin, body)).isEqualTo(200);
        User added = userService.findByUsername(name);
        assertThat(added.getRole()).isEqualTo("USER");
        // A taken username gives 400, and the next line checks the same for a taken email.
        assertThat(status(POST, A + "users", admin, Map.of("username", name, "email", unique("e")))).isEqualTo(400);
        assertThat(status(POST, A + "users", admin, Map.of("username", unique("n"), "email", name + "@x.org"))).isEqualTo(400);

        // Without an email, the request still succeeds.
        assertThat(status(POST, A + "users", admin, Map.of("username", unique("n"), "password", "pw"))).isEqualTo(200);
        deactivate(added, 3);
        assertThat(status(POST, A + "users/" + added.getId() + "/restore", admin, null)).isEqualTo(200);
        assertThat(userService.findById(added.getId()).getStatus()).isEqualTo(1);
        // A second restore of a user who is already active gives 400.
        assertThat(status(POST, A + "users/" + added.getId() + "/restore", admin, null)).isEqualTo(400);
    }

    @Test
    void restoreIsRefusedWhenNameOrEmailIsTaken() {
        String admin = token(newUser("ADMIN"));
        // The first pass takes the old user's name, the second its email; both must block the
        // restore.
        for (boolean sameName : new boolean[]{true, false}) {
            User old = newUser("USER");
            deactivate(old, 1);
            User taker = new User();
            taker.setUsername(sameName ? old.getUsername() : unique("u"));
            taker.setEmail(sameName ? unique("e") : old.getEmail());
            taker.setPassword("pw");
            userService.register(taker);
            assertThat(status(POST, A + "users/" + old.getId() + "/restore", admin, null)).isEqualTo(400);
            assertThat(userService.findById(old.getId()).getStatus()).isZero();
        }
    }

    @Test
    void deleteUserRemovesImagesAlbumsLinksAndFiles() throws Exception {
        User user = newUser("USER");
        Image image = content(user);
        assertThat(status(DELETE, A + "users/" + user.getId(), token(newUser("ADMIN")), null)).isEqualTo(200);
        assertGone(user, image);
    }

    @Test
    void albumsListFilterDeleteAndPage() throws Exception {
        String admin = token(newUser("ADMIN"));
        User owner = newUser("USER");
        User gone = newUser("USER");
        long albumId = content(owner).getAlbumId();
        long goneAlbum = content(gone).getAlbumId();
        deactivate(gone, 1);
        List<Map<String, Object>> mine = get(A + "albums?userId=" + owner.getId(), admin, List.class);
        assertThat(mine).hasSize(1);
        // Ids are compared as int because JSON small numbers deserialize as Integer. userStatus
        // carries the owner's status.
        assertThat(mine.get(0)).containsEntry("id", (int) albumId).containsEntry("userStatus", 1);
        assertThat(ids(A + "albums?status=0", admin)).contains(goneAlbum).doesNotContain(albumId);

        Map<String, Object> page = get(A + "albums/page?page=1&pageSize=2", admin, Map.class);
        // goneAlbum was created last and must head page 1, so the newest album is expected first.
        assertThat((List<Map<String, Object>>) page.get("list")).hasSize(2).first().extracting(m -> m.get("id")).isEqualTo((int) goneAlbum);
        // total counts every album, including those of deactivated owners.
        assertThat(((Number) page.get("total")).longValue()).isEqualTo(count("SELECT COUNT(*) FROM album"));
        assertThat(status(DELETE, A + "albums/" + albumId, admin, null)).isEqualTo(200);
        assertThat(albumService.findById(albumId)).isNull();
    }

    @Test
    void imagesListDeleteAndPageWithWebPaths() throws Exception {
        String admin = token(newUser("ADMIN"));
        User owner = newUser("USER");
        Image image = content(owner);
        // The database keeps a file-system path, but the admin list must return the web path under
        // /upload/.
        String web = "/upload/album_" + image.getAlbumId() + "/";
        List<Map<String, Object>> list = get(A + "images?userId=" + owner.getId(), admin, List.class);
        assertThat(list).hasSize(1);
        assertThat((String) list.get(0).get("filePath")).startsWith(web);
        Map<String, Object> page = get(A + "images/page?page=1&pageSize=5&userId=" + owner.getId(), admin, Map.class);
        assertThat((String) ((List<Map<String, Object>>) page.get("list")).get(0).get("thumbnailPath")).startsWith(web);
        // The JSON total deserializes as Integer, hence the comparison with 1.
        assertThat(page.get("total")).isEqualTo(1);
        assertThat(status(DELETE, A + "images/" + image.getId(), admin, null)).isEqualTo(200);
        assertThat(imageService.findById(image.getId())).isNull();
        assertThat(new File(image.getFilePath())).doesNotExist();
    }

    @Test
    void sharesListInvalidateDeleteAndStats() throws Exception {
        String admin = token(newUser("ADMIN"));
        User owner = newUser("USER");
        content(owner);
        // content created exactly one link for this owner.
        long id = shareLinkService.findByUserId(owner.getId()).get(0).getId();
        assertThat(ids(A + "shares", admin)).contains(id);
        assertThat(status(POST, A + "shares/" + id + "/invalidate", admin, null)).isEqualTo(200);
        assertThat(shareLinkService.findById(id).getStatus()).isEqualTo(1);
        assertThat(status(DELETE, A + "shares/" + id, admin, null)).isEqualTo(200);
        assertThat(shareLinkService.findById(id)).isNull();

        Map<String, Object> stats = get(A + "stats", admin, Map.class);
        // userCount counts only active users, while the other counts cover every row.
        assertThat(stats).containsEntry("userCount", (int) count("SELECT COUNT(*) FROM `user` WHERE status = 1"))
                .containsEntry("albumCount", (int) count("SELECT COUNT(*) FROM album"))
                .containsEntry("imageCount", (int) count("SELECT COUNT(*) FROM image"))
                .containsEntry("shareCount", (int) count("SELECT COUNT(*) FROM share_link"));
    }

    /**
     * Backdates created_time after insert, using the id the insert leaves on the object.
     */
    private UserOperationLog log(Long userId, String username, String opType, String ip, String createdTime) {
        UserOperationLog log = new UserOperationLog();
        log.setUserId(userId);
        log.setUsername(username);
        log.setOpType(opType);
        log.setIp(ip);
        logService.log(log);
        if (createdTime != null) {
            jdbc.update("UPDATE user_operation_log SET created_time = ? WHERE id = ?", createdTime, log.getId());
        }
        return log;
    }

    @Test
    void logFiltersMatchTheirTotal() {
        String admin = token(newUser("ADMIN"));
        String name = unique("lg");
        String op = unique("op");
        String ip = unique("ip");
        // The three logs are: a with name+"a", op, ip and the current time; b with name+"b",
        // op+"x", ip and the current time; and c with name+"c", op, another ip and 2001.
        log(null, name + "a", op, ip, null);
        log(null, name + "b", op + "x", ip, null);
        UserOperationLog old = log(null, name + "c", op, unique("ip"), "2001-01-01 00:00:00");
        // Expected totals: username matches all three by partial name. opType matches a and c, so
        // op+"x" is excluded and the match is exact. ip matches a and b on a fragment missing its
        // first two characters. opType together with ip matches only a. The 2010 start excludes c,
        // and the 2005 end keeps only c.
        Map<String, Integer> cases = Map.of("username=" + name, 3, "username=" + name + "&opType=" + op, 2,
                "username=" + name + "&ip=" + ip.substring(2), 2, "opType=" + op + "&ip=" + ip, 1,
                "username=" + name + "&startDate=2010-01-01 00:00:00", 2, "username=" + name + "&endDate=2005-01-01 00:00:00", 1);
        cases.forEach((query, expected) -> {
            Map<String, Object> page = get(A + "user-logs?pageSize=50&" + query, admin, Map.class);
            assertThat(page.get("total")).as(query).isEqualTo(expected);
            assertThat((List<?>) page.get("list")).as(query).hasSize(expected);
        });
        Map<String, Object> second = get(A + "user-logs?page=2&pageSize=2&username=" + name, admin, Map.class);
        // Page 2 of size 2 holds the third and oldest row, so logs are listed newest first.
        assertThat((List<Map<String, Object>>) second.get("list")).extracting(l -> l.get("id")).containsExactly(old.getId().intValue());
        assertThat(second.get("total")).isEqualTo(3);
    }

    @Test
    void logDeletionStatsAndLastActivity() {
        String admin = token(newUser("ADMIN"));
        User user = newUser("USER");
        String op = unique("op");
        String other = unique("op");
        UserOperationLog a = log(user.getId(), user.getUsername(), op, "1.1.1.1", null);
        UserOperationLog b = log(user.getId(), user.getUsername(), op, "1.1.1.1", null);
        UserOperationLog c = log(user.getId(), user.getUsername(), other, "1.1.1.1", null);
        UserOperationLog old = log(user.getId(), user.getUsername(), other, "1.1.1.1", "2000-01-01 00:00:00");

        // The three current logs come newest first, and the backdated one comes last.
        assertThat(logService.findLogsByUserId(user.getId(), 1, 10)).extracting(UserOperationLog::getId)
                .containsExactly(c.getId(), b.getId(), a.getId(), old.getId());
        assertThat(logService.findAllOpTypes()).contains(op, other);
        Map<String, Object> stats = get(A + "user-logs/stats", admin, Map.class);
        assertThat((List<Map<String, Object>>) stats.get("typeStats")).contains(Map.of("opType", op, "count", 2));
        assertThat(((Number) stats.get("total")).longValue()).isEqualTo(count("SELECT COUNT(*) FROM user_operation_log"));
        Map<String, String> online = get(A + "users/online-status", admin, Map.class);
        // Last activity must come from a recent log, not the one dated 2000.
        assertThat(online.get(String.valueOf(user.getId()))).doesNotStartWith("2000");

        assertThat(status(DELETE, A + "user-logs/" + c.getId(), admin, null)).isEqualTo(200);
        // A log that is already gone gives 404.
        assertThat(status(DELETE, A + "user-logs/" + c.getId(), admin, null)).isEqualTo(404);
        Map<String, Object> batch = call(DELETE, A + "user-logs/batch", admin, Map.of("ids", List.of(a.getId())), Map.class).getBody();
        assertThat(batch.get("count")).isEqualTo(1);
        Map<String, Object> clean = call(DELETE, A + "user-logs/clean?beforeDate=2000-01-02 00:00:00", admin, null, Map.class).getBody();
        // Positive rather than exactly 1, since older rows left by other runs may also predate the
        // cutoff.
        assertThat(((Number) clean.get("count")).intValue()).isPositive();
        Map<String, Object> byType = call(DELETE, A + "user-logs/type/" + op, admin, null, Map.class).getBody();
        // After c, a and the backdated log are removed, only b still has type op.
        assertThat(byType.get("count")).isEqualTo(1);
        assertThat(count("SELECT COUNT(*) FROM user_operation_log WHERE user_id = ?", user.getId())).isZero();
    }

    @Test
    void deleteUserCompletelyAndActiveOnlyLookups() throws Exception {
        User user = newUser("USER");
        Image image = content(user);
        userService.deleteUserCompletely(user.getId());
        assertGone(user, image);

        User off = newUser("USER");
        deactivate(off, 1);
        User on = newUser("USER");
        assertThat(userService.findByEmail(off.getEmail())).isNull();
        assertThat(userService.findByEmail(on.getEmail()).getId()).isEqualTo(on.getId());
        // Lookups by email and findAll both ignore deactivated users.
        assertThat(userService.findAll()).extracting(User::getId).contains(on.getId()).doesNotContain(off.getId());
    }

    @Test
    void purgeRemovesOnlyUsersDeactivatedOver30Days() throws Exception {
        User old = newUser("USER");
        Image image = content(old);
        deactivate(old, 31);
        User recent = newUser("USER");
        // 31 and 29 days fall on either side of the 30-day cutoff.
        deactivate(recent, 29);
        User active = newUser("USER");
        // An active user with an old updated_time must survive, so the purge also requires status
        // 0.
        jdbc.update("UPDATE `user` SET updated_time = NOW() - INTERVAL 40 DAY WHERE id = ?", active.getId());
        userServiceImpl.deleteOldSoftDeletedUsersTask();
        assertGone(old, image);
        assertThat(userService.findById(recent.getId())).isNotNull();
        assertThat(userService.findById(active.getId())).isNotNull();
    }

    @Test
    void emailCodeIsReplacedValidatedAndCleared() {
        String email = unique("m") + "@x.org";
        emailCodeService.saveEmailCode(email, "111111");
        emailCodeService.saveEmailCode(email, "222222");
        // Saving again for the same email replaces the earlier code.
        assertThat(emailCodeService.validateEmailCode(email, "111111")).isFalse();
        assertThat(emailCodeService.validateEmailCode(email, "222222")).isTrue();
        // The code should expire about 300 seconds after saving; the lower bound allows for a slow
        // test.
        assertThat(count("SELECT TIMESTAMPDIFF(SECOND, NOW(), expire_time) FROM email_code WHERE email = ?", email))
                .isBetween(290L, 300L);
        emailCodeService.clearEmailCode(email);
        assertThat(emailCodeService.validateEmailCode(email, "222222")).isFalse();
    }

    @Test
    void expiredEmailCodeFailsAndIsCleared() {
        String expired = unique("m") + "@x.org";
        String fresh = unique("m") + "@x.org";
        emailCodeService.saveEmailCode(expired, "333333");
        emailCodeService.saveEmailCode(fresh, "444444");
        // Moves the expiry one second into the past.
        jdbc.update("UPDATE email_code SET expire_time = NOW() - INTERVAL 1 SECOND WHERE email = ?", expired);
        assertThat(emailCodeService.validateEmailCode(expired, "333333")).isFalse();
        emailCodeService.clearExpiredCodes();
        assertThat(count("SELECT COUNT(*) FROM email_code WHERE email = ?", expired)).isZero();
        assertThat(emailCodeService.validateEmailCode(fresh, "444444")).isTrue();
    }
}
