/*
 * Boots the application and checks that an unauthenticated GET of the tag list answers 200 with a
 * non-null JSON array body.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class ApplicationTest extends WebTestBase {

    @Test
    void startsAgainstMariaDbAndAnswersHttp() {
        ResponseEntity<List> response = rest.getForEntity("/api/tags", List.class);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat(response.getBody()).isNotNull();
    }
}
