/*
 * Tests image screening against a small HTTP responder started before each test on a free local
 * port. The responder counts check calls and answers safe or unsafe according to the volatile safe
 * flag. Each test points NsfwDetectionService at it by overwriting its nsfwApiUrl field and
 * switches nsfw.enabled through SystemConfigService. After each test, screening is turned off and
 * the responder stopped. Uploads go through ImageService directly or through the square post
 * endpoints.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.User;
import com.lanbetec.exception.NsfwImageException;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.NsfwDetectionService;
import com.lanbetec.service.SystemConfigService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

/**
 * A responder inside the test answers the detection service's contract: POST /check, GET /health.
 */
class NsfwTest extends WebTestBase {
    @Autowired
    private NsfwDetectionService nsfwDetectionService;
    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private AlbumService albumService;

    private HttpServer responder;
    /**
     * checks is atomic and safe is volatile because the handlers run on the HttpServer's threads,
     * not on the test thread.
     */
    private final AtomicInteger checks = new AtomicInteger();
    private volatile boolean safe = true;

    @BeforeEach
    void startResponder() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() when
        // building the URL. A backlog of 0 means the system default.
        responder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        responder.createContext("/check", exchange -> {
            checks.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            // The scores are fixed; only the safe and reason fields follow the flag.
            byte[] body = ("{\"safe\":" + safe + ",\"reason\":" + (safe ? "null" : "\"porn\"")
                    + ",\"scores\":{\"drawings\":0,\"hentai\":0,\"neutral\":0.1,\"porn\":0.9,\"sexy\":0}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Giving the exact length sends a fixed-length body, while -1 on the health handler
            // sends no body at all.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        responder.createContext("/health", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        responder.start();
        pointAt("http://localhost:" + responder.getAddress().getPort());
    }

    @AfterEach
    void stopResponder() {
        // Screening is switched off after every test so the stored setting does not carry over
        // into later tests that upload images.
        systemConfigService.setValue("nsfw.enabled", "false");
        responder.stop(0);
    }

    private void pointAt(String url) {
        // ReflectionTestUtils writes the private field of the running bean, so its checks go to
        // this responder.
        ReflectionTestUtils.setField(nsfwDetectionService, "nsfwApiUrl", url);
    }

    private void upload(User user) throws Exception {
        Album album = new Album();
        album.setName("nsfw");
        album.setUserId(user.getId());
        albumService.createAlbum(album);
        imageService.uploadImages(user.getId(), album.getId(),
                new MockMultipartFile[] {new MockMultipartFile("f", "a.png", "image/png", png(8, 8))});
        assertThat(imageService.findByAlbumId(album.getId())).hasSize(1);
    }

    @Test
    void screeningOffLetsUploadsThroughWithoutACall() throws Exception {
        systemConfigService.setValue("nsfw.enabled", "false");
        // safe is false, yet with screening disabled the upload still succeeds and the check
        // counter stays at 0.
        safe = false;
        upload(newUser("USER"));
        assertThat(checks.get()).isZero();
    }

    @Test
    void unsafeReplyRefusesUploadPostAndEdit() throws Exception {
        systemConfigService.setValue("nsfw.enabled", "true");
        safe = false;
        User user = newUser("USER");
        assertThatThrownBy(() -> upload(user)).isInstanceOf(NsfwImageException.class);

        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        parts.add("data", new HttpEntity<>("{\"content\":\"hi\"}", json));
        // This first post has only the JSON data part and no image, so it needs no check and
        // provides an id to edit. The image part is added afterwards.
        Object id = call(HttpMethod.POST, "/api/square/posts", token(user), parts, Map.class).getBody().get("id");
        parts.add("files", new ByteArrayResource(png(8, 8)) {
            @Override
            public String getFilename() {
                return "a.png";
            }
        });
        // Creating and editing with the image are both refused with 422, and the edited post has
        // no post_image row. The count of 3 is one check for the direct upload plus one for each
        // of the two post requests.
        assertThat(call(HttpMethod.POST, "/api/square/posts", token(user), parts, Map.class).getStatusCode().value())
                .isEqualTo(422);
        assertThat(call(HttpMethod.PUT, "/api/square/posts/" + id, token(user), parts, String.class).getStatusCode().value())
                .isEqualTo(422);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM post_image WHERE post_id = ?", Long.class, id)).isZero();
        assertThat(checks.get()).isEqualTo(3);
    }

    @Test
    void unreachableServiceLetsUploadThrough() throws Exception {
        systemConfigService.setValue("nsfw.enabled", "true");
        // With the responder stopped the service cannot be reached, yet upload() still stores its
        // single image.
        responder.stop(0);
        upload(newUser("USER"));
    }

    @Test
    void configRoundTripThroughAdminEndpoints() {
        String admin = token(newUser("ADMIN"));
        Map<String, Object> update = Map.of("enabled", true, "thresholdPorn", 0.5, "thresholdHentai", 0.6,
                "thresholdSexy", 0.8);
        // The thresholds sent by PUT are read back by GET. serviceAvailable is true while the
        // responder is running.
        assertThat(call(HttpMethod.PUT, "/api/admin/nsfw/config", admin, update, Map.class).getStatusCode().value())
                .isEqualTo(200);
        Map<String, Object> config = call(HttpMethod.GET, "/api/admin/nsfw/config", admin, null, Map.class).getBody();
        assertThat(config).containsEntry("enabled", true).containsEntry("thresholdPorn", 0.5)
                .containsEntry("thresholdHentai", 0.6).containsEntry("thresholdSexy", 0.8)
                .containsEntry("serviceAvailable", true);
        assertThat((Map<String, Object>) call(HttpMethod.GET, "/api/admin/nsfw/status", admin, null, Map.class).getBody())
                .containsEntry("serviceAvailable", true);
        assertThat(call(HttpMethod.GET, "/api/admin/nsfw/config", token(newUser("USER")), null, String.class)
                .getStatusCode().value()).isEqualTo(403);
    }
}
