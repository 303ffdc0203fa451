/*
 * MyBatis mapper for the post_favorite link between users and posts: it adds and removes a
 * favorite, looks up one user and post pair, and pages the favorited posts themselves. The
 * favorite list joins to post and keeps only status 1 posts, ordered by when they were favorited
 * rather than when posted. Its count uses the same join, so a page and its total agree.
 */
package com.lanbetec.mapper;

import com.lanbetec.entity.Post;
import com.lanbetec.entity.PostFavorite;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PostFavoriteMapper {
    @Insert("INSERT INTO post_favorite (post_id, user_id) VALUES (#{postId}, #{userId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(PostFavorite favorite);

    @Select("SELECT * FROM post_favorite WHERE post_id = #{postId} AND user_id = #{userId}")
    PostFavorite findByPostIdAndUserId(@Param("postId") Long postId, @Param("userId") Long userId);

    /**
     * Returns the subset of postIds this user has favorited, so a whole page of posts can be
     * marked in one query; postIds must be non-empty.
     */
    @Select("<script>SELECT post_id FROM post_favorite WHERE user_id = #{userId} AND post_id IN "
            + "<foreach collection='postIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    List<Long> findFavoritedPostIds(@Param("userId") Long userId, @Param("postIds") List<Long> postIds);

    @Select("SELECT p.* FROM post p JOIN post_favorite f ON f.post_id = p.id WHERE f.user_id = #{userId} "
            + "AND p.status = 1 ORDER BY f.created_time DESC, f.id DESC LIMIT #{offset}, #{pageSize}")
    List<Post> findUserFavorites(@Param("userId") Long userId, @Param("offset") int offset,
                                 @Param("pageSize") int pageSize);

    @Select("SELECT COUNT(*) FROM post p JOIN post_favorite f ON f.post_id = p.id WHERE f.user_id = #{userId} "
            + "AND p.status = 1")
    long countUserFavorites(Long userId);

    @Delete("DELETE FROM post_favorite WHERE post_id = #{postId} AND user_id = #{userId}")
    void delete(@Param("postId") Long postId, @Param("userId") Long userId);

    @Delete("DELETE FROM post_favorite WHERE post_id = #{postId}")
    void deleteByPostId(Long postId);
}
