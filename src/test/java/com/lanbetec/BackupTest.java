/*
 * Drives the admin backup API end to end. The first test seeds a user, album, uploaded image and
 * tag, then creates a zip backup. It deletes both the tag row and the image file, restores from
 * the zip, and expects both to return. The second test walks through listing, downloading,
 * uploading and deleting backup files; a path-climbing name must give 404 and a non-zip upload
 * must give 400. The third test checks that a USER token and no token both get 403.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.Image;
import com.lanbetec.entity.User;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.TagService;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;

class BackupTest extends WebTestBase {
    @Autowired
    private TagService tagService;
    @Autowired
    private AlbumService albumService;
    @Autowired
    private ImageService imageService;

    @Test
    void restoreBringsBackDataAndFiles() throws Exception {
        String admin = token(newUser("ADMIN"));
        User user = newUser("USER");
        Album album = new Album();
        album.setName("backup");
        album.setUserId(user.getId());
        albumService.createAlbum(album);
        imageService.uploadImages(user.getId(), album.getId(),
                new MockMultipartFile[] {new MockMultipartFile("f", "a.png", "image/png", png(8, 8))});
        Image image = imageService.findByAlbumId(album.getId()).get(0);
        String tagName = unique("kept");
        tagService.createTag(tagName);

        // The backup endpoint answers with a map whose "file" entry is the archive name. That name
        // is the key passed to restore, download and delete.
        Map<?, ?> created = call(HttpMethod.POST, "/api/admin/backup", admin, null, Map.class).getBody();
        String file = (String) created.get("file");
        assertThat(file).endsWith(".zip");

        // Both the database row and the file on disk are removed before the restore. The final
        // assertions can pass only if the archive carries table data as well as image files.
        tagService.deleteTag(tagService.findByName(tagName).getId());
        assertThat(new File(image.getFilePath()).delete()).isTrue();

        assertThat(call(HttpMethod.POST, "/api/admin/backup/restore?file=" + file, admin, null, Map.class)
                .getStatusCode().value()).isEqualTo(200);
        assertThat(tagService.findByName(tagName)).isNotNull();
        assertThat(new File(image.getFilePath())).exists();
    }

    @Test
    void listDownloadUploadAndDelete() {
        String admin = token(newUser("ADMIN"));
        String file = (String) call(HttpMethod.POST, "/api/admin/backup", admin, null, Map.class).getBody().get("file");
        assertThat(call(HttpMethod.GET, "/api/admin/backup/list", admin, null, List.class).getBody()).contains(file);

        byte[] zip = call(HttpMethod.GET, "/api/admin/backup/download?file=" + file, admin, null, byte[].class).getBody();
        // A zip archive begins with the bytes "PK", so this confirms the body is an archive rather
        // than an error text.
        assertThat(new String(zip, 0, 2)).isEqualTo("PK");
        // A name that climbs out of the backup directory must get 404 rather than a file from
        // elsewhere.
        assertThat(call(HttpMethod.GET, "/api/admin/backup/download?file=../pom.xml", admin, null, byte[].class)
                .getStatusCode().value()).isEqualTo(404);

        // An upload under an existing name is stored under a timestamped one; other types are refused.
        Map<?, ?> uploaded = call(HttpMethod.POST, "/api/admin/backup/upload", admin, part(file, zip), Map.class).getBody();
        assertThat(uploaded.get("file")).isNotEqualTo(file);
        assertThat(call(HttpMethod.POST, "/api/admin/backup/upload", admin, part("notes.txt", zip), String.class)
                .getStatusCode().value()).isEqualTo(400);

        assertThat(call(HttpMethod.DELETE, "/api/admin/backup?file=" + file, admin, null, String.class)
                .getStatusCode().value()).isEqualTo(200);
        // The upload was stored under its own, different name, so it is deleted separately.
        // Afterwards the list must no longer hold the original name.
        assertThat(call(HttpMethod.DELETE, "/api/admin/backup?file=" + uploaded.get("file"), admin, null, String.class)
                .getStatusCode().value()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, "/api/admin/backup/list", admin, null, List.class).getBody()).doesNotContain(file);
    }

    @Test
    void nonAdminsAreRefused() {
        String user = token(newUser("USER"));
        assertThat(call(HttpMethod.POST, "/api/admin/backup", user, null, String.class).getStatusCode().value())
                .isEqualTo(403);
        // Even with no token at all, the admin endpoint answers 403.
        assertThat(call(HttpMethod.GET, "/api/admin/backup/list", null, null, String.class).getStatusCode().value())
                .isEqualTo(403);
    }

    /**
     * Builds a multipart body with a single "file" part. getFilename is overridden because a plain
     * ByteArrayResource reports no name and would not be sent as a named file part. The name given
     * here decides acceptance: a .txt name is refused with 400.
     */
    private static LinkedMultiValueMap<String, Object> part(String name, byte[] bytes) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return body;
    }
}
