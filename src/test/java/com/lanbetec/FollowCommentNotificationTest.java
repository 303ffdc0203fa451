/*
 * Covers following, comments and notifications. Following is driven through the /api/square/follow
 * HTTP endpoints and checked through check, the following and followers lists (own and by user id)
 * and stats. Comments and notifications are driven directly through CommentService and
 * NotificationService, with counters read back by SQL. Small helpers wrap the follow GET calls,
 * pull ids out of a page's "list", fetch a user's first 20 notifications, and build a comment
 * request from post, parent and reply-target ids.
 */
package com.lanbetec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.lanbetec.dto.CommentCreateRequest;
import com.lanbetec.dto.PostCreateRequest;
import com.lanbetec.entity.Notification;
import com.lanbetec.entity.PostComment;
import com.lanbetec.entity.User;
import com.lanbetec.service.CommentService;
import com.lanbetec.service.NotificationService;
import com.lanbetec.service.PostService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"unchecked", "rawtypes"})
class FollowCommentNotificationTest extends WebTestBase {
    private static final String FOLLOW = "/api/square/follow";

    @Autowired
    private CommentService commentService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private PostService postService;

    private Map get(String url, String token) {
        return call(GET, FOLLOW + url, token, null, Map.class).getBody();
    }

    // JSON ids small enough for an int are deserialized as Integer. That is why the follow test
    // compares them with intValue() copies of the Long ids.
    private static List<Object> userIds(Map page) {
        return ((List<Map>) page.get("list")).stream().map(m -> m.get("id")).toList();
    }

    private List<Notification> notifications(User user) {
        return (List<Notification>) notificationService.getNotifications(user.getId(), 1, 20).get("list");
    }

    private PostComment comment(User user, Long postId, Long parentId, Long replyTo, String content) {
        CommentCreateRequest request = new CommentCreateRequest();
        request.setPostId(postId);
        request.setParentId(parentId);
        request.setReplyToUserId(replyTo);
        request.setContent(content);
        return commentService.createComment(user.getId(), request);
    }

    // Reads one integer counter column from the row with the given id, for example
    // post.comment_count or post_comment.like_count.
    private int count(String column, String table, Long id) {
        return jdbc.queryForObject("SELECT " + column + " FROM " + table + " WHERE id = ?", Integer.class, id);
    }

    @Test
    void followListsCheckStatsAndUnfollow() {
        User a = newUser("USER");
        User b = newUser("USER");
        String ta = token(a);
        String tb = token(b);
        // Following yourself is refused with 400. The repeated follow of b just below must not add
        // a second relation or notification, as the single-element check on b's notifications
        // shows.
        assertThat(call(POST, FOLLOW + "/" + a.getId(), ta, null, String.class).getStatusCode().value()).isEqualTo(400);
        assertThat(call(POST, FOLLOW + "/" + b.getId(), ta, null, String.class).getStatusCode().value()).isEqualTo(200);
        call(POST, FOLLOW + "/" + b.getId(), ta, null, String.class);

        assertThat(notifications(b)).singleElement()
                .satisfies(n -> assertThat(List.of(n.getType(), n.getSenderId())).containsExactly("follow", a.getId()));
        assertThat(get("/check/" + b.getId(), ta)).containsEntry("isFollowing", true);
        assertThat(get("/check/" + a.getId(), tb)).containsEntry("isFollowing", false);
        int ia = a.getId().intValue();
        int ib = b.getId().intValue();
        assertThat(userIds(get("/following", ta))).containsExactly(ib);
        assertThat(get("/following", ta)).containsEntry("total", 1);
        assertThat(userIds(get("/followers", tb))).containsExactly(ia);
        // The id-based list and stats endpoints are called with a null token, so they must answer
        // without sign-in.
        assertThat(userIds(get("/following/" + a.getId(), null))).containsExactly(ib);
        assertThat(userIds(get("/followers/" + b.getId(), null))).containsExactly(ia);
        assertThat(get("/followers/" + a.getId(), null)).containsEntry("total", 0);
        assertThat(get("/stats/" + a.getId(), null)).containsEntry("followingCount", 1).containsEntry("followerCount", 0);

        call(DELETE, FOLLOW + "/" + b.getId(), ta, null, String.class);
        assertThat(get("/check/" + b.getId(), ta)).containsEntry("isFollowing", false);
        // After the unfollow, b's follower count is back to 0, so stats reflect deletions and not
        // only inserts.
        assertThat(get("/stats/" + b.getId(), null)).containsEntry("followerCount", 0);
    }

    @Test
    void commentsRepliesLikesAndDelete() {
        User owner = newUser("USER");
        User b = newUser("USER");
        PostCreateRequest request = new PostCreateRequest();
        request.setContent("p");
        Long postId = postService.createPost(owner.getId(), request, null).getId();

        // Comment text is stored HTML-escaped, and the owner's "comment" notification already
        // carries the escaped form "&lt;i&gt;nice&lt;/i&gt;".
        PostComment root = comment(b, postId, null, null, "<i>nice</i>");
        assertThat(notifications(owner)).singleElement().satisfies(n -> assertThat(
                List.of(n.getType(), n.getTargetId(), n.getContent())).containsExactly("comment", postId, "&lt;i&gt;nice&lt;/i&gt;"));
        // The reply has root as parent and b as reply target. b gets one "reply" notification
        // whose target is the reply's id. The owner, who wrote the reply, still has only one
        // notification. comment_count counts replies too, giving 2.
        PostComment reply = comment(owner, postId, root.getId(), b.getId(), "thanks");
        assertThat(notifications(b)).singleElement().satisfies(n -> assertThat(
                List.of(n.getType(), n.getSenderId(), n.getTargetId())).containsExactly("reply", owner.getId(), reply.getId()));
        assertThat(notifications(owner)).hasSize(1);
        assertThat(count("comment_count", "post", postId)).isEqualTo(2);

        // Liking twice leaves like_count at 1, so a repeated like is not counted again. The two
        // unlikes below likewise stop at 0.
        commentService.likeComment(reply.getId(), b.getId());
        commentService.likeComment(reply.getId(), b.getId());
        assertThat(count("like_count", "post_comment", reply.getId())).isEqualTo(1);
        // getComments pages only top-level comments: total is 1, and the reply is nested under
        // root. liked is worked out for viewer b, so it is true on the reply and false on root.
        // Page 2 with size 10 is empty.
        Map page = commentService.getComments(postId, 1, 10, b.getId());
        assertThat(page.get("total")).isEqualTo(1L);
        PostComment listed = ((List<PostComment>) page.get("list")).get(0);
        assertThat(listed.getId()).isEqualTo(root.getId());
        assertThat(listed.isLiked()).isFalse();
        assertThat(listed.getReplies()).singleElement().satisfies(r -> {
            assertThat(r.getId()).isEqualTo(reply.getId());
            assertThat(r.isLiked()).isTrue();
        });
        assertThat(commentService.getComments(postId, 2, 10, b.getId()).get("list")).asList().isEmpty();
        commentService.unlikeComment(reply.getId(), b.getId());
        commentService.unlikeComment(reply.getId(), b.getId());
        assertThat(count("like_count", "post_comment", reply.getId())).isZero();

        // Deleting root while it still has a reply leaves comment_count at 2 and keeps root
        // listed, with a total of 1. Deleting the reply then lowers the count to 1, and the
        // remaining comment has no replies.
        commentService.deleteComment(root.getId(), owner.getId());
        assertThat(count("comment_count", "post", postId)).isEqualTo(2);
        assertThat(commentService.getComments(postId, 1, 10, null).get("total")).isEqualTo(1L);
        commentService.deleteComment(reply.getId(), owner.getId());
        assertThat(count("comment_count", "post", postId)).isEqualTo(1);
        PostComment left = ((List<PostComment>) commentService.getComments(postId, 1, 10, null).get("list")).get(0);
        assertThat(left.getReplies()).isEmpty();
    }

    @Test
    void notificationsCreateListReadAndDelete() {
        Long u = newUser("USER").getId();
        Long s = newUser("USER").getId();
        // Each of these four calls has the recipient as its own sender, and none of them stores
        // anything, so the total stays 0.
        notificationService.createCommentNotification(u, u, 1L, "x");
        notificationService.createReplyNotification(u, u, 1L, "x");
        notificationService.createLikeNotification(u, u, 1L);
        notificationService.createFollowNotification(u, u);
        assertThat(notificationService.getNotifications(u, 1, 10).get("total")).isEqualTo(0L);

        notificationService.createCommentNotification(u, s, 1L, "a".repeat(60));
        notificationService.createReplyNotification(u, s, 2L, "r");
        notificationService.createLikeNotification(u, s, 3L);
        notificationService.createFollowNotification(u, s);
        // Notifications are listed newest first. With a page size of 3, page 1 holds follow, like
        // and reply, and page 2 begins with the oldest one, the comment.
        Map first = notificationService.getNotifications(u, 1, 3);
        assertThat(first.get("total")).isEqualTo(4L);
        assertThat((List<Notification>) first.get("list")).extracting(Notification::getType)
                .containsExactly("follow", "like", "reply");
        Notification oldest = ((List<Notification>) notificationService.getNotifications(u, 2, 3).get("list")).get(0);
        // Comment content longer than 50 characters is cut to its first 50 characters plus "...":
        // 60 a's become 50 a's and an ellipsis.
        assertThat(oldest.getContent()).isEqualTo("a".repeat(50) + "...");

        assertThat(notificationService.getUnreadCount(u)).isEqualTo(4);
        // markAsRead and delete called with the sender's id instead of the recipient's change
        // nothing. Both act only on notifications owned by the given user.
        notificationService.markAsRead(s, oldest.getId());
        assertThat(notificationService.getUnreadCount(u)).isEqualTo(4);
        notificationService.markAsRead(u, oldest.getId());
        assertThat(notificationService.getUnreadCount(u)).isEqualTo(3);
        notificationService.markAllAsRead(u);
        assertThat(notificationService.getUnreadCount(u)).isZero();

        notificationService.delete(s, oldest.getId());
        assertThat(notificationService.getNotifications(u, 1, 10).get("total")).isEqualTo(4L);
        notificationService.delete(u, oldest.getId());
        assertThat(notificationService.getNotifications(u, 1, 10).get("total")).isEqualTo(3L);
        notificationService.deleteAll(u);
        assertThat(notificationService.getNotifications(u, 1, 10).get("total")).isEqualTo(0L);
    }
}
