/*
 * Exercises sign-in through the HTTP API. A token from token() opens the album list. A wrong
 * password, or a user whose status is set to 0, gets 401. Admin endpoints answer 403 to a USER
 * token and 200 to an ADMIN one. The seeded admin account can sign in.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanbetec.entity.User;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class AuthTest extends WebTestBase {

    @Test
    void signInTokenOpensAlbums() {
        User user = newUser("USER");
        String token = token(user);
        assertThat(token).isNotBlank();
        assertThat(call(HttpMethod.GET, "/api/albums", token, null, List.class).getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void wrongPasswordAndDeactivatedUserGet401() {
        User user = newUser("USER");
        assertThat(login(user.getUsername(), "wrong").getStatusCode().value()).isEqualTo(401);
        // Status 0 is stored through userService before the second login. The 401 that follows is
        // therefore tied to the saved status and not to the password.
        user.setStatus(0);
        userService.updateUser(user);
        assertThat(login(user.getUsername(), "pw").getStatusCode().value()).isEqualTo(401);
    }

    @Test
    void adminEndpointsNeedAdminRole() {
        String userToken = token(newUser("USER"));
        String adminToken = token(newUser("ADMIN"));
        assertThat(call(HttpMethod.GET, "/api/admin/users", userToken, null, String.class).getStatusCode().value())
                .isEqualTo(403);
        assertThat(call(HttpMethod.GET, "/api/admin/users", adminToken, null, String.class).getStatusCode().value())
                .isEqualTo(200);
    }

    @Test
    void seededAdminSignsIn() {
        assertThat(login("admin", "admin123").getStatusCode().value()).isEqualTo(200);
    }
}
