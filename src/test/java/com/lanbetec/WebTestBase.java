/*
 * Base class for web tests: subclasses get an HTTP client bound to the running server, the user
 * service and a JdbcTemplate. It also offers helpers that register users (promoting admins with
 * direct SQL), log in for a bearer token, send requests with or without that token, and build
 * small PNGs in memory.
 */
package com.lanbetec;

import com.lanbetec.entity.User;
import com.lanbetec.service.UserService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Runs the whole application on a random port against the gallery_test database. Names carry a
 * per-run suffix, so tests do not depend on what earlier runs left behind.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class WebTestBase {
    /**
     * SEQ is shared by every test in the JVM, and the AtomicInteger gives concurrent callers
     * distinct numbers. RUN is the start time in base 36, so names look like u_<RUN>_7.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    protected static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected UserService userService;
    @Autowired
    protected JdbcTemplate jdbc;

    protected static String unique(String prefix) {
        return prefix + "_" + RUN + "_" + SEQ.incrementAndGet();
    }

    /** Registers an active user with password "pw" and returns it with its id. */
    protected User newUser(String role) {
        User user = new User();
        user.setUsername(unique("u"));
        user.setEmail(user.getUsername() + "@example.com");
        user.setPassword("pw");
        userService.register(user);
        if ("ADMIN".equals(role)) {
            jdbc.update("UPDATE `user` SET role = 'ADMIN' WHERE id = ?", user.getId());
        }
        return userService.findByUsername(user.getUsername());
    }

    protected ResponseEntity<String> login(String username, String password) {
        // Returns the whole response, status code included, rather than just the token.
        return rest.postForEntity("/api/auth/login", Map.of("username", username, "password", password), String.class);
    }

    protected String token(User user) {
        // Depends on the fixed password "pw" set by newUser. A response without a token field
        // yields null.
        Map<String, String> body = Map.of("username", user.getUsername(), "password", "pw");
        return (String) rest.postForObject("/api/auth/login", body, Map.class).get("token");
    }

    protected HttpHeaders auth(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    protected <T> ResponseEntity<T> call(HttpMethod method, String url, String token, Object body, Class<T> type) {
        return rest.exchange(url, method, new HttpEntity<>(body, token == null ? new HttpHeaders() : auth(token)), type);
    }

    protected static byte[] png(int width, int height) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel is red and the rest stays black, which is enough for a valid
        // PNG.
        img.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
