/*
 * Integration tests for share links, driven over HTTP against the running application and checked
 * through ShareLinkService. They create links for a whole album, a single image and a batch of
 * images, then open them anonymously, check passwords, disable, extend and delete them, and
 * confirm that expiry or deleting an image disables the matching links. The album helper builds
 * real albums and uploads through the services. The create and access helpers turn key/value pairs
 * into JSON bodies and send them through the inherited call method. Each test registers fresh
 * users, so links and albums from other tests never show up in its own listings.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.ShareLink;
import com.lanbetec.entity.User;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.ShareLinkService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;

class ShareLinkTest extends WebTestBase {
    @Autowired
    AlbumService albumService;
    @Autowired
    ImageService imageService;
    @Autowired
    ShareLinkService shareLinkService;

    /** An album of the user's with n uploaded images; returns the album id followed by the image ids. */
    private long[] album(User user, int n) throws Exception {
        Album album = new Album();
        album.setName(unique("a"));
        album.setUserId(user.getId());
        album.setParentId(0L);
        albumService.createAlbum(album);
        MockMultipartFile[] files = new MockMultipartFile[n];
        for (int i = 0; i < n; i++) {
            // Every part uses the form field name "files" with a distinct file name (p0.png,
            // p1.png, …), each holding a 20x10 PNG.
            files[i] = new MockMultipartFile("files", "p" + i + ".png", "image/png", png(20, 10));
        }
        imageService.uploadImages(user.getId(), album.getId(), files);
        long[] ids = new long[n + 1];
        ids[0] = album.getId();
        for (int i = 0; i < n; i++) {
            ids[i + 1] = imageService.findByAlbumId(album.getId()).get(i).getId();
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> create(String token, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        return call(HttpMethod.POST, "/api/share/create", token, body, Map.class).getBody();
    }

    private <T> ResponseEntity<T> access(Object code, String password, Class<T> type) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("password", password);
        // A null token sends no Authorization header, so share access is exercised as an anonymous
        // visitor.
        return call(HttpMethod.POST, "/api/share/access", null, body, type);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> access(Object code, String password) {
        return access(code, password, Map.class).getBody();
    }

    private int accessStatus(Object code, String password) {
        // The body is read as a String, so any error body is accepted and only the status code is
        // returned.
        return access(code, password, String.class).getStatusCode().value();
    }

    private boolean verify(Object code, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("password", password);
        // The success field is unboxed to boolean, so a response without it throws
        // NullPointerException.
        return (Boolean) call(HttpMethod.POST, "/api/share/verify", null, body, Map.class).getBody().get("success");
    }

    private long id(Map<String, Object> link) {
        // JSON numbers may come back as Integer or Long, so the value is widened through Number.
        return ((Number) link.get("id")).longValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void createAccessAndListLinksOfEachType() throws Exception {
        User user = newUser("USER");
        String token = token(user);
        long[] ids = album(user, 2);
        // The expiry is one day ahead (86,400,000 ms), so the album link is still live when it is
        // opened below.
        Map<String, Object> albumLink = create(token, "type", "album", "targetId", ids[0], "expireTime",
                new Date(System.currentTimeMillis() + 86_400_000L));
        Map<String, Object> imageLink = create(token, "type", "image", "targetId", ids[1]);
        Map<String, Object> batchLink = create(token, "type", "images", "targetIdList", List.of(ids[1], ids[2]));
        assertThat((String) albumLink.get("code")).hasSize(8);
        assertThat(albumLink.get("expireTime")).isNotNull();
        // A batch link stores its targets as one comma-joined string, e.g. image ids 11 and 12
        // give "11,12".
        assertThat(batchLink.get("targetId")).isEqualTo(ids[1] + "," + ids[2]);

        Map<String, Object> shown = access(albumLink.get("code"), null);
        // Small JSON ids deserialize as Integer, hence the int casts in these comparisons.
        assertThat(((Map<String, Object>) shown.get("album")).get("id")).isEqualTo((int) ids[0]);
        List<Map<String, Object>> images = (List<Map<String, Object>>) shown.get("images");
        assertThat(images).hasSize(2);
        String path = (String) images.get(0).get("filePath");
        assertThat(path).startsWith("/upload/album_" + ids[0] + "/");
        // The returned file path is fetched directly, which checks that uploads are served at
        // /upload/album_<albumId>/.
        assertThat(rest.getForEntity(path, byte[].class).getStatusCode().value()).isEqualTo(200);
        assertThat((List<?>) access(batchLink.get("code"), null).get("images")).hasSize(2);
        Map<String, Object> image = (Map<String, Object>) access(imageLink.get("code"), null).get("image");
        assertThat(image.get("id")).isEqualTo((int) ids[1]);
        assertThat((String) image.get("thumbnailPath")).startsWith("/upload/album_");

        // An unknown code answers 410, the same status a disabled or expired link gets.
        assertThat(accessStatus("nocode00", null)).isEqualTo(410);
        List<Map<String, Object>> mine = call(HttpMethod.GET, "/api/share/my", token, null, List.class).getBody();
        // The links come back newest first, the reverse of the order they were created above.
        assertThat(mine).extracting(l -> l.get("code"))
                .containsExactly(batchLink.get("code"), imageLink.get("code"), albumLink.get("code"));
    }

    @Test
    void deletedTargetAnswersResourceDeleted() {
        String token = token(newUser("USER"));
        for (String type : List.of("album", "image", "images")) {
            Map<String, Object> link = create(token, "type", type, "targetId", -1);
            assertThat(access(link.get("code"), null).get("resourceDeleted")).isEqualTo(true);
        }
    }

    @Test
    void disableExtendAndDeleteByCreatorOrAdmin() {
        User user = newUser("USER");
        String token = token(user);
        Map<String, Object> link = create(token, "type", "album", "targetId", 1);
        long id = id(link);
        assertThat(call(HttpMethod.POST, "/api/share/disable/" + id, token, null, String.class).getStatusCode().value())
                .isEqualTo(200);
        // Once a link is disabled, access answers 410.
        assertThat(accessStatus(link.get("code"), null)).isEqualTo(410);

        String url = "/api/share/extend/" + id;
        assertThat(call(HttpMethod.POST, url, token, Map.of("expireTime", "2999-01-02T03:04:05Z"), String.class)
                .getStatusCode().value()).isEqualTo(200);
        // Comparing the stored time as an Instant string keeps the check in UTC, whatever the
        // JVM's time zone.
        assertThat(shareLinkService.findById(id).getExpireTime().toInstant().toString()).isEqualTo("2999-01-02T03:04:05Z");
        // A missing expireTime and an unparseable one ("tomorrow") both answer 400.
        assertThat(call(HttpMethod.POST, url, token, Map.of(), String.class).getStatusCode().value()).isEqualTo(400);
        assertThat(call(HttpMethod.POST, url, token, Map.of("expireTime", "tomorrow"), String.class)
                .getStatusCode().value()).isEqualTo(400);

        assertThat(call(HttpMethod.DELETE, "/api/share/" + id, token, null, String.class).getStatusCode().value())
                .isEqualTo(200);
        assertThat(shareLinkService.findById(id)).isNull();
        // A second delete of the same id answers 404 because the row is gone.
        assertThat(call(HttpMethod.DELETE, "/api/share/" + id, token, null, String.class).getStatusCode().value())
                .isEqualTo(404);
        long other = id(create(token, "type", "album", "targetId", 1));
        // A freshly promoted ADMIN can delete a link it did not create.
        assertThat(call(HttpMethod.DELETE, "/api/share/" + other, token(newUser("ADMIN")), null, String.class)
                .getStatusCode().value()).isEqualTo(200);
        assertThat(shareLinkService.findById(other)).isNull();
    }

    @Test
    void anotherUserCannotDisableDeleteOrExtend() {
        long id = id(create(token(newUser("USER")), "type", "album", "targetId", 1));
        String stranger = token(newUser("USER"));
        assertThat(call(HttpMethod.POST, "/api/share/disable/" + id, stranger, null, String.class).getStatusCode().value())
                .isEqualTo(403);
        // With no token at all the answer is 401, not 403.
        assertThat(call(HttpMethod.POST, "/api/share/disable/" + id, null, null, String.class).getStatusCode().value())
                .isEqualTo(401);
        assertThat(call(HttpMethod.DELETE, "/api/share/" + id, stranger, null, String.class).getStatusCode().value())
                .isEqualTo(403);
        assertThat(call(HttpMethod.POST, "/api/share/extend/" + id, stranger, Map.of("expireTime", "2999-01-01T00:00:00Z"),
                String.class).getStatusCode().value()).isEqualTo(403);
        // After every refused call the link is unchanged: still no expiry and status 0.
        ShareLink link = shareLinkService.findById(id);
        assertThat(link).isNotNull();
        assertThat(link.getExpireTime()).isNull();
        assertThat(link.getStatus()).isZero();
    }

    @Test
    void expiredLinkAnswers410AndStaysDisabled() {
        Map<String, Object> link = create(token(newUser("USER")), "type", "album", "targetId", 1);
        // The expiry is pushed two days into the past with direct SQL, skipping the service.
        jdbc.update("UPDATE share_link SET expire_time = NOW() - INTERVAL 2 DAY WHERE id = ?", id(link));
        assertThat(verify(link.get("code"), null)).isFalse();
        assertThat(accessStatus(link.get("code"), null)).isEqualTo(410);
        // Opening an expired link persists status 1, the value disabled links hold in these tests.
        assertThat(shareLinkService.findById(id(link)).getStatus()).isEqualTo(1);
        jdbc.update("UPDATE share_link SET expire_time = NULL WHERE id = ?", id(link));
        // Even with the expiry cleared the link still answers 410, so the refusal now comes from
        // status 1 alone.
        assertThat(accessStatus(link.get("code"), null)).isEqualTo(410);
    }

    @Test
    void passwordIsCheckedOnAccessAndVerify() {
        // Target -1 does not stop the access below from returning a body, so hasPassword can be
        // read from it.
        Map<String, Object> link = create(token(newUser("USER")), "type", "image", "targetId", -1, "password", "s3cret");
        assertThat(accessStatus(link.get("code"), null)).isEqualTo(401);
        assertThat(accessStatus(link.get("code"), "wrong")).isEqualTo(401);
        assertThat(access(link.get("code"), "s3cret").get("hasPassword")).isEqualTo(true);
        assertThat(verify(link.get("code"), "wrong")).isFalse();
        // verify accepts the password with surrounding spaces, while access with "wrong" or with
        // none answers 401.
        assertThat(verify(link.get("code"), " s3cret ")).isTrue();
    }

    @Test
    void deletingAnImageDisablesItsSingleAndBatchLinks() throws Exception {
        User user = newUser("USER");
        String token = token(user);
        long[] ids = album(user, 2);
        long single = id(create(token, "type", "image", "targetId", ids[1]));
        // The deleted image is listed second in this batch, so matching must find it anywhere in
        // the list.
        long batch = id(create(token, "type", "images", "targetIdList", List.of(ids[2], ids[1])));
        long kept = id(create(token, "type", "images", "targetIdList", List.of(ids[2])));
        imageService.deleteImage(ids[1]);
        assertThat(shareLinkService.findById(single).getStatus()).isEqualTo(1);
        assertThat(shareLinkService.findById(batch).getStatus()).isEqualTo(1);
        // A batch made only of the surviving image stays at status 0.
        assertThat(shareLinkService.findById(kept).getStatus()).isEqualTo(0);
    }

    @Test
    void serviceDisablesCountsAndUpdates() {
        long creator = newUser("USER").getId();
        // The nanoTime string serves as a target id that other tests are unlikely to use.
        String n = Long.toString(System.nanoTime());
        long before = shareLinkService.countShares();
        ShareLink album = shareLinkService.createShareLink("album", n, null, null, creator);
        ShareLink batch = shareLinkService.createShareLink("images", "5," + n + ",9", null, null, creator);
        // For n = "123" this target is "1231,23": both ids look close to n but neither equals it.
        // Matching by whole list elements leaves this link at 0, while "5,123,9" matches in the
        // middle.
        ShareLink near = shareLinkService.createShareLink("images", n + "1," + n.substring(1), null, null, creator);
        ShareLink expired = shareLinkService.createShareLink("image", n, null, new Date(System.currentTimeMillis() - 60_000), creator);
        ShareLink future = shareLinkService.createShareLink("image", n, null, new Date(System.currentTimeMillis() + 600_000), creator);
        assertThat(shareLinkService.countShares()).isEqualTo(before + 5);

        // Only the album link matches type "album". The two image links share target n, but one is
        // disabled only by its past expiry and the other stays active.
        shareLinkService.disableByTypeAndTargetId("album", n);
        shareLinkService.disableBatchImagesByImgId(n);
        shareLinkService.disableExpiredLinks();
        assertThat(List.of(album, batch, near, expired, future)).extracting(l -> shareLinkService.findById(l.getId()).getStatus())
                .containsExactly(1, 1, 0, 1, 0);

        future.setPassword("pw2");
        future.setStatus(1);
        // updateShareLink persists the changed password and status, as the re-read below confirms.
        shareLinkService.updateShareLink(future);
        ShareLink saved = shareLinkService.findById(future.getId());
        assertThat(saved.getPassword()).isEqualTo("pw2");
        assertThat(saved.getStatus()).isEqualTo(1);
    }
}
