/*
 * Tests the square post API over HTTP. send builds a multipart request with a JSON "data" part and
 * a given number of PNG "files" parts, named by the mutable fileName field. post creates a post
 * with one tag and a visibility, detail fetches one post, ids reads the ids of a page's list, and
 * logs counts user_operation_log rows. The tests cover create, update, detail, the own list and
 * soft delete; likes and favorites; which visibilities each list shows; and admin moderation with
 * hard delete.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.lanbetec.entity.User;
import com.lanbetec.service.TagService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SuppressWarnings({"unchecked", "rawtypes"})
class PostTest extends WebTestBase {
    private static final String POSTS = "/api/square/posts";

    @Autowired
    private TagService tagService;
    // Read each time a file part is written. The update test switches it to "p.html" and then
    // expects the stored image name to end in .jpg.
    private String fileName = "p.png";

    private <T> T send(HttpMethod method, String url, String token, Map<String, ?> data, int files, Class<T> type)
            throws Exception {
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The data part has its own JSON content type, so it travels as a JSON document inside the
        // multipart body.
        body.add("data", new HttpEntity<>(data, json));
        for (int i = 0; i < files; i++) {
            body.add("files", new ByteArrayResource(png(20, 10)) {
                @Override
                public String getFilename() {
                    return fileName;
                }
            });
        }
        HttpHeaders headers = auth(token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(url, method, new HttpEntity<>(body, headers), type).getBody();
    }

    private long post(String token, String visibility, Long tagId, int files) throws Exception {
        Map<String, ?> data = Map.of("content", "c", "visibility", visibility, "tagIds", List.of(tagId));
        // tagIds holds the single tag. The returned id is a JSON number, widened to long by n.
        return n(send(POST, POSTS, token, data, files, Map.class).get("id"));
    }

    private Map detail(long id, String token) {
        return call(GET, POSTS + "/" + id, token, null, Map.class).getBody();
    }

    private List<Long> ids(String url, String token) {
        List<Map> list = (List<Map>) call(GET, url, token, null, Map.class).getBody().get("list");
        return list.stream().map(m -> n(m.get("id"))).toList();
    }

    private long logs(User user, String opType) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM user_operation_log WHERE user_id = ? AND op_type = ?",
                Long.class, user.getId(), opType);
    }

    // JSON numbers arrive as Integer or Long depending on their size, so n goes through Number to
    // compare them with long ids.
    private static long n(Object o) {
        return ((Number) o).longValue();
    }

    @Test
    void createUpdateDetailMineAndDelete() throws Exception {
        User a = newUser("USER");
        String ta = token(a);
        String tb = token(newUser("USER"));
        long tag1 = tagService.createTag(unique("t")).getId();
        long tag2 = tagService.createTag(unique("t")).getId();
        // An image row is inserted directly so the post can reference an existing image by id. Its
        // URLs must then come from the stored paths: "/upload/album_1/g.png" and its thumb_
        // counterpart.
        jdbc.update("INSERT INTO image (filename, file_path, thumbnail_path, user_id) "
                + "VALUES ('g.png', 'x/upload/album_1/g.png', 'x/upload/album_1/thumb_g.png', ?)", a.getId());
        long imageId = jdbc.queryForObject("SELECT MAX(id) FROM image WHERE user_id = ?", Long.class, a.getId());

        Map created = send(POST, POSTS, ta, Map.of("content", "<b>hi</b>", "imageIds", List.of(imageId),
                "tagIds", List.of(tag1)), 1, Map.class);
        long id = n(created.get("id"));
        // Content comes back HTML-escaped. The images list the new upload first, then the
        // referenced album image. The upload is stored under target/test-upload/posts/<user id>/
        // with a thumb_ copy and is served at its /upload/posts/ URL.
        assertThat(created.get("content")).isEqualTo("&lt;b&gt;hi&lt;/b&gt;");
        List<Map> images = (List<Map>) created.get("images");
        String url = (String) images.get(0).get("imageUrl");
        assertThat(url).startsWith("/upload/posts/" + a.getId() + "/");
        String name = url.substring(url.lastIndexOf('/') + 1);
        Path dir = Path.of("target/test-upload/posts/" + a.getId());
        assertThat(dir.resolve(name)).exists();
        assertThat(dir.resolve("thumb_" + name)).exists();
        assertThat(rest.getForEntity(url, byte[].class).getStatusCode().value()).isEqualTo(200);
        assertThat(images.get(1).get("imageUrl")).isEqualTo("/upload/album_1/g.png");
        assertThat(images.get(1).get("thumbnailUrl")).isEqualTo("/upload/album_1/thumb_g.png");

        Map first = detail(id, ta);
        assertThat(((List<Map>) first.get("tags")).get(0).get("id")).isEqualTo((int) tag1);
        // Each detail read adds one view, so a second read, even anonymous, returns a viewCount
        // one higher.
        assertThat(n(detail(id, null).get("viewCount"))).isEqualTo(n(first.get("viewCount")) + 1);
        assertThat(call(GET, POSTS + "/999999999", ta, null, String.class).getStatusCode().value()).isEqualTo(404);

        // An update by another user is not applied; the content stays the same.
        send(PUT, POSTS + "/" + id, tb, Map.of("content", "hack"), 0, String.class);
        assertThat(detail(id, ta).get("content")).isEqualTo("&lt;b&gt;hi&lt;/b&gt;");
        fileName = "p.html";
        // The owner's update replaces the tags, drops the uploaded image by id, and adds a new
        // file named p.html. The post keeps two images, the album one and the new one. The new
        // file is stored as .jpg with a thumb_ thumbnail.
        send(PUT, POSTS + "/" + id, ta, Map.of("content", "new", "tagIds", List.of(tag2),
                "deleteImageIds", List.of(n(images.get(0).get("id")))), 1, String.class);
        Map updated = detail(id, ta);
        assertThat(updated.get("content")).isEqualTo("new");
        List<Map> after = (List<Map>) updated.get("images");
        assertThat(after).extracting(m -> n(m.get("id"))).hasSize(2).doesNotContain(n(images.get(0).get("id")));
        assertThat((String) after.get(1).get("thumbnailUrl")).contains("/upload/posts/" + a.getId() + "/thumb_");
        assertThat((String) after.get(1).get("imageUrl")).endsWith(".jpg");
        assertThat((List<Map>) updated.get("tags")).extracting(m -> n(m.get("id"))).containsExactly(tag2);

        assertThat(ids(POSTS + "/my", ta)).containsExactly(id);
        // Another user's delete leaves the post in place. The owner's delete is soft: the post
        // leaves /my, but detail still returns it with status 0. Each of create, update and delete
        // is logged once for the owner.
        call(DELETE, POSTS + "/" + id, tb, null, String.class);
        assertThat(ids(POSTS + "/my", ta)).containsExactly(id);
        call(DELETE, POSTS + "/" + id, ta, null, String.class);
        assertThat(ids(POSTS + "/my", ta)).isEmpty();
        assertThat(detail(id, ta).get("status")).isEqualTo(0);
        assertThat(List.of(logs(a, "CREATE_POST"), logs(a, "UPDATE_POST"), logs(a, "DELETE_POST")))
                .containsExactly(1L, 1L, 1L);
    }

    @Test
    void likeCountsOnceNotifiesOwnerAndFavoritesList() throws Exception {
        User a = newUser("USER");
        User b = newUser("USER");
        String tb = token(b);
        long id = post(token(a), "public", tagService.createTag(unique("t")).getId(), 0);

        call(POST, POSTS + "/" + id + "/like", tb, null, String.class);
        // Liking twice leaves likeCount at 1 and gives the owner one like notification; favorites
        // behave the same way. Every call is still logged, which gives 2 likes, 1 unlike, 2
        // favorites and 1 unfavorite.
        call(POST, POSTS + "/" + id + "/like", tb, null, String.class);
        Map liked = detail(id, tb);
        assertThat(liked.get("likeCount")).isEqualTo(1);
        assertThat(liked.get("liked")).isEqualTo(true);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM notification WHERE user_id = ? AND sender_id = ? "
                + "AND type = 'like' AND target_id = ?", Long.class, a.getId(), b.getId(), id)).isEqualTo(1L);
        call(DELETE, POSTS + "/" + id + "/like", tb, null, String.class);
        Map unliked = detail(id, tb);
        assertThat(List.of(unliked.get("likeCount"), unliked.get("liked"))).containsExactly(0, false);

        call(POST, POSTS + "/" + id + "/favorite", tb, null, String.class);
        call(POST, POSTS + "/" + id + "/favorite", tb, null, String.class);
        assertThat(detail(id, tb).get("favoriteCount")).isEqualTo(1);
        assertThat(ids(POSTS + "/favorites", tb)).containsExactly(id);
        call(DELETE, POSTS + "/" + id + "/favorite", tb, null, String.class);
        assertThat(detail(id, tb).get("favoriteCount")).isEqualTo(0);
        assertThat(ids(POSTS + "/favorites", tb)).isEmpty();
        assertThat(List.of(logs(b, "LIKE_POST"), logs(b, "UNLIKE_POST"), logs(b, "FAVORITE_POST"),
                logs(b, "UNFAVORITE_POST"))).containsExactly(2L, 1L, 2L, 1L);
    }

    @Test
    void visibilityInEachList() throws Exception {
        User a = newUser("USER");
        String ta = token(a);
        String tv = token(newUser("USER"));
        long tag = tagService.createTag(unique("t")).getId();
        long pub = post(ta, "public", tag, 0);
        long fol = post(ta, "followers", tag, 0);
        long pri = post(ta, "private", tag, 0);
        String userUrl = POSTS + "/user/" + a.getId();

        // For a non-follower, only the public post shows in the square, tag and user lists, and
        // the following feed is empty. Once the viewer follows the author, the user list and the
        // following feed also show the followers-only post, newest first. The private post appears
        // only in the author's own list.
        assertThat(ids(POSTS, tv)).contains(pub).doesNotContain(fol, pri);
        assertThat(ids(POSTS + "/tag/" + tag, tv)).containsExactly(pub);
        assertThat(ids(userUrl, null)).containsExactly(pub);
        assertThat(ids(userUrl, tv)).containsExactly(pub);
        assertThat(ids(POSTS + "/following", tv)).isEmpty();

        call(POST, "/api/square/follow/" + a.getId(), tv, null, String.class);
        assertThat(ids(userUrl, tv)).containsExactly(fol, pub);
        // With pageSize=1 the total still counts both visible posts.
        assertThat(call(GET, userUrl + "?pageSize=1", tv, null, Map.class).getBody().get("total")).isEqualTo(2);
        assertThat(ids(POSTS + "/following", tv)).containsExactly(fol, pub);
        assertThat(ids(POSTS + "/my", ta)).containsExactly(pri, fol, pub);
    }

    @Test
    void adminModerationAndHardDelete() throws Exception {
        User a = newUser("USER");
        String ta = token(a);
        String admin = token(newUser("ADMIN"));
        long id = post(ta, "public", tagService.createTag(unique("t")).getId(), 1);
        call(POST, POSTS + "/" + id + "/like", admin, null, String.class);
        call(POST, POSTS + "/" + id + "/favorite", admin, null, String.class);
        // A like, a favorite, a comment and an uploaded image give the post rows in every related
        // table checked after the hard delete.
        jdbc.update("INSERT INTO post_comment (post_id, user_id, content) VALUES (?, ?, 'c')", id, a.getId());

        assertThat(call(GET, POSTS + "/admin/all", ta, null, String.class).getStatusCode().value()).isEqualTo(403);
        assertThat(call(DELETE, POSTS + "/admin/" + id, ta, null, String.class).getStatusCode().value()).isEqualTo(403);
        assertThat(ids(POSTS + "/admin/all", admin)).contains(id);

        // Admin delete moves the post to status 0 and restore brings it back. Reject moves it to
        // status 2 and approve brings it back. In either hidden state the post is missing from the
        // public list.
        call(DELETE, POSTS + "/admin/" + id, admin, null, String.class);
        assertThat(ids(POSTS, ta)).doesNotContain(id);
        assertThat(ids(POSTS + "/admin/all?status=0", admin)).contains(id);
        assertThat(ids(POSTS + "/admin/all?status=1", admin)).doesNotContain(id);
        call(POST, POSTS + "/admin/" + id + "/restore", admin, null, String.class);
        assertThat(ids(POSTS, ta)).contains(id);

        call(POST, POSTS + "/admin/" + id + "/reject", admin, null, String.class);
        assertThat(ids(POSTS, ta)).doesNotContain(id);
        assertThat(ids(POSTS + "/admin/all?status=2", admin)).contains(id);
        call(POST, POSTS + "/admin/" + id + "/approve", admin, null, String.class);
        assertThat(ids(POSTS, ta)).contains(id);

        // Hard delete removes the post itself, so detail gives 404. It also removes the post's
        // rows in the image, tag, like, favorite and comment tables.
        call(DELETE, POSTS + "/admin/" + id + "/hard", admin, null, String.class);
        assertThat(call(GET, POSTS + "/" + id, ta, null, String.class).getStatusCode().value()).isEqualTo(404);
        for (String table : List.of("post_image", "post_tag", "post_like", "post_favorite", "post_comment")) {
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE post_id = ?", Long.class, id))
                    .as(table).isZero();
        }
    }
}
