/*
 * Integration tests for albums, images and tags, run partly over HTTP and partly through the
 * services, with results checked in the database and on disk under target/test-upload. Helpers
 * create albums, upload 600x300 PNGs, create share links and read link status straight from
 * share_link. The tests cover album trees, access checks and unique naming, cascade deletion of
 * child albums, folders and links, and uploads with thumbnails and web paths. They also cover
 * extension checks, tag and keyword search with paging, image deletion and edited-image saving.
 * Tag calls use the inherited rest client without a token.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.Image;
import com.lanbetec.entity.User;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.ShareLinkService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;

class AlbumImageTagTest extends WebTestBase {
    @Autowired
    private ImageService imageService;
    @Autowired
    private AlbumService albumService;
    @Autowired
    private ShareLinkService shareLinkService;

    /**
     * parentId is an Object so callers can pass 0 or an id taken from an earlier response.
     */
    private Map<?, ?> createAlbum(String token, String name, Object parentId) {
        return call(HttpMethod.POST, "/api/albums", token, Map.of("name", name, "parentId", parentId), Map.class)
                .getBody();
    }

    private Album album(User user) {
        Album album = new Album();
        album.setName("A");
        album.setUserId(user.getId());
        albumService.createAlbum(album);
        return album;
    }

    private List<Image> upload(User user, Album album, String... names) throws Exception {
        MockMultipartFile[] files = new MockMultipartFile[names.length];
        for (int i = 0; i < names.length; i++) {
            // A 600x300 source lets the upload test check that the thumbnail is 400 wide.
            files[i] = new MockMultipartFile("files", names[i], "image/png", png(600, 300));
        }
        imageService.uploadImages(user.getId(), album.getId(), files);
        return imageService.findByAlbumId(album.getId());
    }

    private int link(String type, String targetId, User user) {
        return shareLinkService.createShareLink(type, targetId, null, null, user.getId()).getId().intValue();
    }

    private int status(int linkId) {
        // Read straight from the table; a link id with no row here throws.
        return jdbc.queryForObject("SELECT status FROM share_link WHERE id = ?", Integer.class, linkId);
    }

    @Test
    void albumJobsOverHttp() {
        User user = newUser("USER");
        String token = token(user);
        String other = token(newUser("USER"));
        Map<?, ?> root = createAlbum(token, "Trip", 0);
        Map<?, ?> child = createAlbum(token, "Day", root.get("id"));
        assertThat(root.get("userId")).isEqualTo(user.getId().intValue());
        assertThat(call(HttpMethod.GET, "/api/albums", token, null, List.class).getBody()).hasSize(2);
        // Without parentId the tree holds top-level albums only; with it, only that album's
        // children.
        assertThat(call(HttpMethod.GET, "/api/albums/tree", token, null, String.class).getBody())
                .contains("\"Trip\"").doesNotContain("\"Day\"");
        assertThat(call(HttpMethod.GET, "/api/albums/tree?parentId=" + root.get("id"), token, null, String.class)
                .getBody()).contains("\"Day\"").doesNotContain("\"Trip\"");
        String url = "/api/albums/" + child.get("id");
        assertThat(call(HttpMethod.GET, url, token, null, Map.class).getBody().get("name")).isEqualTo("Day");
        assertThat(call(HttpMethod.GET, url, other, null, String.class).getStatusCode().value()).isEqualTo(403);
        assertThat(call(HttpMethod.GET, "/api/albums/999999999", token, null, String.class).getStatusCode().value())
                .isEqualTo(404);
        assertThat(call(HttpMethod.PUT, url, other, Map.of("name", "X"), String.class).getStatusCode().value())
                .isEqualTo(403);
        // The value sent, 42, is stored as the cover, as the next line checks.
        assertThat(call(HttpMethod.POST, url + "/cover", token, Map.of("coverImage", 42), String.class)
                .getStatusCode().value()).isEqualTo(200);
        assertThat(albumService.findById(((Number) child.get("id")).longValue()).getCoverImage()).isEqualTo(42L);
    }

    @Test
    void namesAreMadeUniqueOnCreateAndUpdate() {
        String token = token(newUser("USER"));
        assertThat(createAlbum(token, "Trip", 0).get("name")).isEqualTo("Trip");
        // A repeated name within one user and parent gets the next suffix; another user's album of
        // the same name stays plain.
        assertThat(createAlbum(token, "Trip", 0).get("name")).isEqualTo("Trip(1)");
        Map<?, ?> third = createAlbum(token, "Trip", 0);
        assertThat(third.get("name")).isEqualTo("Trip(2)");
        assertThat(createAlbum(token(newUser("USER")), "Trip", 0).get("name")).isEqualTo("Trip");
        String url = "/api/albums/" + third.get("id");
        // Renaming the third album to "Trip" gives "Trip(2)", the first suffix not held by another
        // album.
        assertThat(call(HttpMethod.PUT, url, token, Map.of("name", "Trip", "parentId", 0), Map.class).getBody()
                .get("name")).isEqualTo("Trip(2)");
        assertThat(call(HttpMethod.PUT, url, token, Map.of("name", "Bike", "parentId", 0), Map.class).getBody()
                .get("name")).isEqualTo("Bike");
    }

    @Test
    void deleteRemovesChildrenTheirFoldersAndAlbumLinks() throws Exception {
        User user = newUser("USER");
        String token = token(user);
        Map<?, ?> root = createAlbum(token, "Root", 0);
        long childId = ((Number) createAlbum(token, "Child", root.get("id")).get("id")).longValue();
        upload(user, albumService.findById(childId), "a.png");
        File folder = Paths.get("target/test-upload/album_" + childId).toFile();
        assertThat(folder).isDirectory();
        int link = link("album", String.valueOf(childId), user);
        assertThat(call(HttpMethod.DELETE, "/api/albums/" + root.get("id"), token, null, String.class)
                .getStatusCode().value()).isEqualTo(200);
        assertThat(albumService.findById(childId)).isNull();
        assertThat(albumService.findById(((Number) root.get("id")).longValue())).isNull();
        assertThat(folder).doesNotExist();
        // Links to deleted albums are invalidated with status 1, and their image rows are removed.
        assertThat(status(link)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM image WHERE album_id = ?", Integer.class, childId)).isZero();
    }

    @Test
    void tagJobsOverHttp() throws Exception {
        User user = newUser("USER");
        long imageId = upload(user, album(user), "a.png").get(0).getId();
        String name = unique("tag");
        Map<?, ?> tag = rest.postForObject("/api/tags?name=" + name, null, Map.class);
        // Creating a tag with an existing name returns the existing tag's id.
        assertThat(rest.postForObject("/api/tags?name=" + name, null, Map.class).get("id")).isEqualTo(tag.get("id"));
        assertThat(rest.getForObject("/api/tags", String.class)).contains(name);
        String base = "/api/tags/image/" + imageId;
        rest.postForObject(base + "/add?tagId=" + tag.get("id"), null, Void.class);
        assertThat(rest.getForObject(base, String.class)).contains(name);
        rest.postForObject(base + "/remove?tagId=" + tag.get("id"), null, Void.class);
        assertThat(rest.getForObject(base, List.class)).isEmpty();
        rest.delete("/api/tags/" + tag.get("id"));
        assertThat(rest.getForObject("/api/tags", String.class)).doesNotContain(name);
    }

    @Test
    void uploadStoresFilesThumbnailsAndRowsThatAreServed() throws Exception {
        User user = newUser("USER");
        Album album = album(user);
        // A .webp name with PNG bytes; its thumbnail is expected to equal these bytes unchanged.
        MockMultipartFile webp = new MockMultipartFile("files", "b.webp", "image/webp", png(10, 10));
        imageService.uploadImages(user.getId(), album.getId(),
                new MockMultipartFile[] {new MockMultipartFile("files", "a.png", "image/png", png(600, 300)), webp});
        List<Image> images = imageService.findByAlbumId(album.getId());
        assertThat(images).hasSize(2).allSatisfy(i -> {
            assertThat(i.getUserId()).isEqualTo(user.getId());
            assertThat(new File(i.getFilePath()).getParentFile().toPath())
                    .isEqualTo(Paths.get("target/test-upload/album_" + album.getId()).toAbsolutePath());
        });
        // The 600x300 upload is scaled to a thumbnail 400 wide.
        assertThat(ImageIO.read(new File(images.get(0).getThumbnailPath())).getWidth()).isEqualTo(400);
        assertThat(Files.readAllBytes(Paths.get(images.get(1).getThumbnailPath()))).isEqualTo(webp.getBytes());
        // findByIds returns web paths that the server serves, unlike findByAlbumId, which returns
        // file-system paths.
        Image web = imageService.findByIds(List.of(images.get(1).getId())).get(0);
        assertThat(web.getFilePath()).startsWith("/upload/album_" + album.getId() + "/");
        assertThat(rest.getForEntity(web.getFilePath(), byte[].class).getBody()).isEqualTo(webp.getBytes());
        assertThat(imageService.findAll()).anySatisfy(i -> assertThat(i.getThumbnailPath()).isEqualTo(web.getThumbnailPath()));
    }

    @Test
    void otherExtensionIsRejected() throws Exception {
        User user = newUser("USER");
        Album album = album(user);
        // The .txt name is rejected even though the bytes are a PNG, and no row is stored.
        MockMultipartFile[] files = {new MockMultipartFile("files", "a.txt", "text/plain", png(10, 10))};
        assertThatThrownBy(() -> imageService.uploadImages(user.getId(), album.getId(), files))
                .isInstanceOf(RuntimeException.class);
        assertThat(imageService.countByAlbum(album.getId())).isZero();
    }

    @Test
    void queriesFillTagsAndSearchByTagKeywordAlbumUserAndPage() throws Exception {
        User user = newUser("USER");
        Album album = album(user);
        List<Image> images = upload(user, album, "a.png", "b.png");
        Image first = images.get(0);
        long tagId = ((Number) rest.postForObject("/api/tags?name=" + unique("t"), null, Map.class).get("id")).longValue();
        rest.postForObject("/api/tags/image/" + first.getId() + "/add?tagId=" + tagId, null, Void.class);
        String word = unique("w");
        first.setDescription(word);
        imageService.updateImage(first);

        assertThat(imageService.findByAlbumId(album.getId()).get(0).getTags()).hasSize(1);
        assertThat(imageService.findByTagId(tagId)).extracting(Image::getId).containsExactly(first.getId());
        assertThat(imageService.searchByKeyword(word)).singleElement()
                .satisfies(i -> assertThat(i.getTags()).hasSize(1));
        assertThat(imageService.searchImages(null, List.of(tagId), null, null, 1, 10)).extracting(Image::getId)
                .containsExactly(first.getId());
        assertThat(imageService.searchImages(word, null, album.getId(), user.getId(), 1, 10)).hasSize(1);
        // The second one-row page holds first, and so does findImagesPaged with arguments 0 and 1.
        assertThat(imageService.searchImages(null, null, album.getId(), user.getId(), 2, 1)).extracting(Image::getId)
                .containsExactly(first.getId());
        assertThat(imageService.findImagesPaged(album.getId(), 0, 1)).extracting(Image::getId)
                .containsExactly(first.getId());
        assertThat(imageService.countByAlbum(album.getId())).isEqualTo(2);
    }

    @Test
    void deleteImageRemovesFilesCoverAndLinks() throws Exception {
        User user = newUser("USER");
        Album album = album(user);
        Image image = upload(user, album, "a.png").get(0);
        albumService.setAlbumCover(album.getId(), image.getId());
        int single = link("image", String.valueOf(image.getId()), user);
        // A batch link lists image ids separated by commas; it must be invalidated when any of its
        // images is deleted.
        int batch = link("images", "1," + image.getId(), user);
        imageService.deleteImage(image.getId());
        assertThat(imageService.findById(image.getId())).isNull();
        assertThat(new File(image.getFilePath())).doesNotExist();
        assertThat(new File(image.getThumbnailPath())).doesNotExist();
        // Deleting the cover image clears the album's cover.
        assertThat(albumService.findById(album.getId()).getCoverImage()).isNull();
        assertThat(status(single)).isEqualTo(1);
        assertThat(status(batch)).isEqualTo(1);
    }

    @Test
    void editedImageOverwritesInPlaceOrSavesACopy() throws Exception {
        User user = newUser("USER");
        Album album = album(user);
        Image stored = upload(user, album, "a.png").get(0);
        // The image is re-read through findByIds, which gives web paths, before being passed to
        // saveEditedImage.
        Image image = imageService.findByIds(List.of(stored.getId())).get(0);
        MockMultipartFile edit = new MockMultipartFile("file", "x.png", "image/png", png(50, 50));
        Image copy = imageService.saveEditedImage(edit, image, album.getId(), user.getId(), "copy");
        assertThat(copy.getId()).isNotEqualTo(image.getId());
        // Copy mode adds a new row named "edited_" plus the original name and leaves the original
        // file in place.
        assertThat(copy.getOriginalName()).isEqualTo("edited_a.png");
        assertThat(new File(stored.getFilePath())).exists();

        edit = new MockMultipartFile("file", "x.png", "image/png", png(60, 60));
        Image over = imageService.saveEditedImage(edit, image, album.getId(), user.getId(), "overwrite");
        assertThat(over.getId()).isEqualTo(stored.getId());
        // Overwrite keeps the id but removes the old file and thumbnail; the stored path now holds
        // the edited bytes.
        assertThat(new File(stored.getFilePath())).doesNotExist();
        assertThat(new File(stored.getThumbnailPath())).doesNotExist();
        assertThat(Files.readAllBytes(Paths.get(imageService.findById(stored.getId()).getFilePath())))
                .isEqualTo(edit.getBytes());
        // Two rows remain: the overwritten original and the earlier copy.
        assertThat(imageService.countByAlbum(album.getId())).isEqualTo(2);
    }
}
