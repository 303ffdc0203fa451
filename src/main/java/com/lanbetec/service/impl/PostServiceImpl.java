/*
 * Manages social posts: creating and editing them with uploaded files, existing gallery images and
 * tags, listing them in paged feeds, toggling likes and favorites, and admin moderation. Uploaded
 * files may first pass an NSFW check. savePostImage writes each one under the upload directory
 * with a thumbnail beside it, and the file is then recorded as a PostImage row whose web paths are
 * derived from the saved name. Every list method turns a 1-based page into an offset, fetches one
 * page plus a total count, and runs enrichPosts to attach images, tags and the viewer's like and
 * favorite flags before returning a map with "list" and "total". Like and favorite counters on the
 * post row change in the same transaction as the relation rows they count.
 */
package com.lanbetec.service.impl;

import com.lanbetec.dto.PostCreateRequest;
import com.lanbetec.entity.Image;
import com.lanbetec.entity.Post;
import com.lanbetec.entity.PostFavorite;
import com.lanbetec.entity.PostImage;
import com.lanbetec.entity.PostLike;
import com.lanbetec.entity.Tag;
import com.lanbetec.exception.NsfwImageException;
import com.lanbetec.mapper.ImageMapper;
import com.lanbetec.mapper.PostCommentMapper;
import com.lanbetec.mapper.PostFavoriteMapper;
import com.lanbetec.mapper.PostImageMapper;
import com.lanbetec.mapper.PostLikeMapper;
import com.lanbetec.mapper.PostMapper;
import com.lanbetec.mapper.PostTagMapper;
import com.lanbetec.mapper.UserFollowMapper;
import com.lanbetec.service.NotificationService;
import com.lanbetec.service.NsfwDetectionService;
import com.lanbetec.service.PostService;
import com.lanbetec.service.SystemConfigService;
import com.lanbetec.utils.XssUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PostServiceImpl implements PostService {
    
    private static final Logger logger = LoggerFactory.getLogger(PostServiceImpl.class);
    
    @Autowired
    private PostMapper postMapper;
    
    @Autowired
    private PostImageMapper postImageMapper;
    
    @Autowired
    private PostLikeMapper postLikeMapper;
    
    @Autowired
    private PostFavoriteMapper postFavoriteMapper;
    
    @Autowired
    private PostTagMapper postTagMapper;
    
    @Autowired
    private UserFollowMapper userFollowMapper;
    
    @Autowired
    private ImageMapper imageMapper;
    
    @Autowired
    private NotificationService notificationService;
    
    @Autowired
    private PostCommentMapper postCommentMapper;
    
    /**
     * Optional bean. When no NsfwDetectionService is registered this stays null, and both
     * createPost and updatePost skip image screening.
     */
    @Autowired(required = false)
    private NsfwDetectionService nsfwDetectionService;
    
    /**
     * Also optional. When it is absent, isNsfwEnabled uses nsfwEnabledDefault alone.
     */
    @Autowired(required = false)
    private SystemConfigService systemConfigService;
    
    /**
     * Root folder for saved files, "upload" by default. A relative value is resolved against the
     * process working directory through getAbsolutePath in savePostImage.
     */
    @Value("${gallery.upload-path:upload}")
    private String uploadPath;
    
    @Value("${gallery.nsfw.enabled:false}")
    private boolean nsfwEnabledDefault;
    
    /**
     * When the config service exists, its stored "nsfw.enabled" value decides, and the property
     * value is only its fallback.
     */
    private boolean isNsfwEnabled() {
        if (systemConfigService != null) {
            return systemConfigService.getBooleanValue("nsfw.enabled", nsfwEnabledDefault);
        }
        return nsfwEnabledDefault;
    }
    
    @Override
    @Transactional
    public Post createPost(Long userId, PostCreateRequest request, MultipartFile[] files) {
        System.out.println("创建动态, userId: " + userId + ", files: " + (files != null ? files.length : "null"));
        
        // NSFW检测
        if (isNsfwEnabled() && nsfwDetectionService != null && files != null) {
            // Every file is screened before anything is inserted, so one rejected image stops the
            // whole post.
            for (MultipartFile file : files) {
                if (!file.isEmpty()) {
                    try {
                        logger.info("开始NSFW检测动态图片: {}", file.getOriginalFilename());
                        boolean isSafe = nsfwDetectionService.isSafeImage(file);
                        logger.info("NSFW检测结果: safe={}", isSafe);
                        if (!isSafe) {
                            logger.warn("检测到不良内容，拒绝发布动态图片: {}", file.getOriginalFilename());
                            throw new NsfwImageException("图片包含不良内容，已被系统拒绝");
                        }
                    } catch (NsfwImageException e) {
                        // The rejection is rethrown ahead of the generic handler below so that it
                        // is not swallowed as a detector failure.
                        throw e;
                    } catch (Exception e) {
                        logger.error("NSFW检测失败: {}", e.getMessage());
                        // 检测失败，允许上传
                    }
                }
            }
        }
        
        Post post = new Post();
        post.setUserId(userId);
        post.setContent(XssUtil.sanitize(request.getContent()));
        // A missing visibility defaults to "public".
        post.setVisibility(request.getVisibility() != null ? request.getVisibility() : "public");
        
        // The image and tag rows below read post.getId() after this insert, so it has to run
        // first.
        postMapper.insert(post);
        
        // 处理上传的文件
        List<PostImage> postImages = new ArrayList<>();
        // One counter is shared by uploaded files and gallery images, so uploads come first. For
        // example, two uploads and one gallery image get orders 0, 1 and 2.
        int sortOrder = 0;
        
        if (files != null && files.length > 0) {
            System.out.println("处理 " + files.length + " 个文件");
            for (MultipartFile file : files) {
                System.out.println("文件: " + file.getOriginalFilename() + ", isEmpty: " + file.isEmpty() + ", size: " + file.getSize());
                if (!file.isEmpty()) {
                    String imageUrl = savePostImage(file, userId);
                    System.out.println("保存结果: " + imageUrl);
                    // The thumbnail URL adds a thumb_ prefix to the last path segment, matching
                    // the file savePostImage writes. For example, /upload/posts/7/a1b2.png becomes
                    // /upload/posts/7/thumb_a1b2.png.
                    if (imageUrl != null) {
                        // 生成缩略图路径
                        String thumbnailUrl = imageUrl
                                .replaceFirst("([^/]+)$", "thumb_$1");
                        
                        PostImage postImage = new PostImage();
                        postImage.setPostId(post.getId());
                        postImage.setImageUrl(imageUrl);
                        postImage.setThumbnailUrl(thumbnailUrl);
                        postImage.setSortOrder(sortOrder++);
                        postImageMapper.insert(postImage);
                        postImages.add(postImage);
                    }
                }
            }
        } else {
            System.out.println("没有文件上传");
        }
        
        // 处理选择的画廊图片
        if (request.getImageIds() != null && !request.getImageIds().isEmpty()) {
            // Only ids the mapper finds become images, so unknown ids add nothing. These rows keep
            // the gallery image id and reuse its stored file and thumbnail paths in web form
            // instead of copying files.
            List<Image> images = imageMapper.findByIds(request.getImageIds());
            for (Image img : images) {
                PostImage postImage = new PostImage();
                postImage.setPostId(post.getId());
                postImage.setImageId(img.getId());
                postImage.setImageUrl(convertToWebPath(img.getFilePath()));
                postImage.setThumbnailUrl(convertToWebPath(img.getThumbnailPath()));
                postImage.setSortOrder(sortOrder++);
                postImageMapper.insert(postImage);
                postImages.add(postImage);
            }
        }
        
        // 处理标签
        if (request.getTagIds() != null && !request.getTagIds().isEmpty()) {
            for (Long tagId : request.getTagIds()) {
                // Each tag id in the request is linked as given, with one insert per id.
                postTagMapper.insert(post.getId(), tagId);
            }
        }
        
        // Only images are attached to the returned post; tags and the like and favorite flags are
        // not filled in here.
        post.setImages(postImages);
        return post;
    }
    
    private String savePostImage(MultipartFile file, Long userId) {
        try {
            String originalName = file.getOriginalFilename();
            System.out.println("保存图片: " + originalName + ", 大小: " + file.getSize());
            // The extension is taken from the last dot and lower-cased, then checked against the
            // list below. "Photo.PNG" gives ".png", while "notes.txt" or a name without a dot
            // gives ".jpg".
            String ext = originalName != null && originalName.contains(".")
                    ? originalName.substring(originalName.lastIndexOf(".")).toLowerCase()
                    : ".jpg";
            // 只保留图片扩展名，其他一律按.jpg保存
            if (!Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".webp").contains(ext)) {
                ext = ".jpg";
            }
            // A random UUID name keeps uploads from overwriting each other and drops the client's
            // file name.
            String filename = UUID.randomUUID().toString() + ext;
            String thumbFilename = "thumb_" + filename;
            
            File baseDir = new File(uploadPath);
            String dirPath = baseDir.getAbsolutePath() + File.separator + "posts" + File.separator + userId;
            File dir = new File(dirPath);
            // mkdirs creates the per-user folder on the first upload. Its result is only printed,
            // so a failure shows up later as an IOException from transferTo.
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                System.out.println("创建目录: " + dirPath + ", 结果: " + created);
            }
            
            File destFile = new File(dir, filename);
            System.out.println("保存到: " + destFile.getAbsolutePath());
            file.transferTo(destFile.getAbsoluteFile());
            System.out.println("保存成功: " + destFile.exists());
            
            // 生成缩略图
            try {
                File thumbFile = new File(dir, thumbFilename);
                // Thumbnailator fits the image inside 400x400 at quality 0.8. A failure is only
                // logged, so the post still gets a thumbnail URL whose file may not exist.
                Thumbnails.of(destFile)
                        .size(400, 400)
                        .outputQuality(0.8)
                        .toFile(thumbFile);
            } catch (Exception e) {
                System.err.println("生成缩略图失败: " + e.getMessage());
            }
            
            // The returned path is fixed to /upload/posts/... and does not include the configured
            // uploadPath.
            return "/upload/posts/" + userId + "/" + filename;
        } catch (IOException e) {
            System.err.println("保存图片失败: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("图片保存失败: " + e.getMessage(), e);
        }
    }
    
    private String convertToWebPath(String filePath) {
        if (filePath == null) return null;
        String webPath = filePath.replace("\\", "/");
        int idx = webPath.indexOf("upload");
        if (idx != -1) {
            return "/" + webPath.substring(idx);
        }
        return webPath;
    }
    
    @Override
    public Post findById(Long id, Long currentUserId) {
        // Returns null for an unknown id. Otherwise the post is filled by enrichPost, which
        // queries for this one post.
        Post post = postMapper.findById(id);
        if (post == null) {
            return null;
        }
        enrichPost(post, currentUserId);
        return post;
    }
    
    @Override
    @Transactional
    public void deletePost(Long id, Long userId) {
        Post post = postMapper.findById(id);
        // Soft-deletes only when the caller owns the post. An unknown id or another user's post is
        // ignored, and no error reaches the caller.
        if (post != null && post.getUserId().equals(userId)) {
            postMapper.softDelete(id);
        }
    }
    
    @Override
    @Transactional
    public void updatePost(Long id, Long userId, PostCreateRequest request, MultipartFile[] files) {
        // Edits only the caller's own post, returning quietly otherwise. The steps run in this
        // order: screen new files, overwrite content and visibility, remove requested images, add
        // uploads after the highest remaining sort order, then replace tags.
        Post post = postMapper.findById(id);
        if (post == null || !post.getUserId().equals(userId)) {
            return;
        }
        
        // NSFW检测，与发布时相同
        if (isNsfwEnabled() && nsfwDetectionService != null && files != null) {
            for (MultipartFile file : files) {
                // Unlike createPost, an exception from the detector is not caught here, so it ends
                // the update instead of letting the file through.
                if (!file.isEmpty() && !nsfwDetectionService.isSafeImage(file)) {
                    logger.warn("检测到不良内容，拒绝修改动态图片: {}", file.getOriginalFilename());
                    throw new NsfwImageException("图片包含不良内容，已被系统拒绝");
                }
            }
        }
        
        // 更新基本信息
        post.setContent(XssUtil.sanitize(request.getContent()));
        // Visibility is copied as sent, without the "public" default that createPost applies.
        post.setVisibility(request.getVisibility());
        postMapper.update(post);
        
        // 删除指定的图片记录
        if (request.getDeleteImageIds() != null && !request.getDeleteImageIds().isEmpty()) {
            // Requested ids are checked against this post's own image rows, so ids that belong to
            // another post are skipped.
            Set<Long> postImageIds = postImageMapper.findByPostId(id).stream()
                    .map(PostImage::getId)
                    .collect(Collectors.toSet());
            for (Long imageId : request.getDeleteImageIds()) {
                if (imageId != null && postImageIds.contains(imageId)) {
                    postImageMapper.deleteById(imageId);
                }
            }
        }
        
        // 处理上传的文件
        if (files != null && files.length > 0) {
            // 获取当前最大的sortOrder
            List<PostImage> existingImages = postImageMapper.findByPostId(id);
            // New uploads continue after the current highest order. With orders 0, 1 and 4 they
            // start at 5; a null order counts as 0, and a post with no images starts at 0. The
            // list is read after the deletions above, so removed images no longer count.
            int sortOrder = existingImages.isEmpty() ? 0 : 
                existingImages.stream().mapToInt(img -> img.getSortOrder() != null ? img.getSortOrder() : 0).max().orElse(0) + 1;
            
            for (MultipartFile file : files) {
                if (!file.isEmpty()) {
                    String imageUrl = savePostImage(file, userId);
                    if (imageUrl != null) {
                        String thumbnailUrl = imageUrl.replaceFirst("([^/]+)$", "thumb_$1");
                        
                        PostImage postImage = new PostImage();
                        postImage.setPostId(id);
                        postImage.setImageUrl(imageUrl);
                        postImage.setThumbnailUrl(thumbnailUrl);
                        postImage.setSortOrder(sortOrder++);
                        postImageMapper.insert(postImage);
                    }
                }
            }
        }
        
        // 处理标签 - 完全替换标签
        if (request.getTagIds() != null) {
            // 删除旧标签
            postTagMapper.deleteByPostId(id);
            // 添加新标签
            for (Long tagId : request.getTagIds()) {
                // A non-null tag list replaces all tags, so an empty list clears them, while a
                // null list leaves the existing tags untouched.
                postTagMapper.insert(id, tagId);
            }
        }
    }
    
    @Override
    public Map<String, Object> getPublicPosts(int page, int pageSize, Long currentUserId) {
        // Pages are 1-based: page 3 with pageSize 10 gives offset 20.
        int offset = (page - 1) * pageSize;
        List<Post> posts = postMapper.findPublicPosts(offset, pageSize);
        long total = postMapper.countPublicPosts();
        
        enrichPosts(posts, currentUserId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    public Map<String, Object> getMyPosts(Long userId, int page, int pageSize) {
        int offset = (page - 1) * pageSize;
        List<Post> posts = postMapper.findByUserId(userId, offset, pageSize);
        long total = postMapper.countByUserId(userId);
        
        enrichPosts(posts, userId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    public Map<String, Object> getFollowingPosts(Long userId, int page, int pageSize) {
        int offset = (page - 1) * pageSize;
        List<Post> posts = postMapper.findFollowingPosts(userId, offset, pageSize);
        long total = postMapper.countFollowingPosts(userId);
        
        enrichPosts(posts, userId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    public Map<String, Object> getUserPosts(Long targetUserId, Long currentUserId, int page, int pageSize) {
        int offset = (page - 1) * pageSize;
        // Whether the viewer follows the target is passed to the mapper, which uses it to choose
        // which of the target's posts to return. An anonymous viewer (null) counts as not
        // following, without a query.
        boolean isFollowing = currentUserId != null && 
                userFollowMapper.findByFollowerAndFollowing(currentUserId, targetUserId) != null;
        
        List<Post> posts = postMapper.findUserPublicPosts(targetUserId, isFollowing, offset, pageSize);
        long total = postMapper.countUserPublicPosts(targetUserId, isFollowing);
        enrichPosts(posts, currentUserId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    public Map<String, Object> getFavoritePosts(Long userId, int page, int pageSize) {
        int offset = (page - 1) * pageSize;
        List<Post> posts = postFavoriteMapper.findUserFavorites(userId, offset, pageSize);
        long total = postFavoriteMapper.countUserFavorites(userId);
        
        enrichPosts(posts, userId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    public Map<String, Object> getPostsByTag(Long tagId, int page, int pageSize, Long currentUserId) {
        int offset = (page - 1) * pageSize;
        List<Post> posts = postTagMapper.findPostsByTagId(tagId, offset, pageSize);
        long total = postTagMapper.countPostsByTagId(tagId);
        
        enrichPosts(posts, currentUserId);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    @Transactional
    public void likePost(Long postId, Long userId) {
        // Checking before inserting makes a repeated like do nothing. The like row, the +1 on the
        // post's like count and the notification all happen only for the first like.
        PostLike existing = postLikeMapper.findByPostIdAndUserId(postId, userId);
        if (existing == null) {
            PostLike like = new PostLike();
            like.setPostId(postId);
            like.setUserId(userId);
            postLikeMapper.insert(like);
            postMapper.updateLikeCount(postId, 1);
            
            // 发送点赞通知
            Post post = postMapper.findById(postId);
            if (post != null) {
                // The notification goes to the post's author, with the liker as its sender. It is
                // skipped if the post row cannot be found, but the like row and the count change
                // remain.
                notificationService.createLikeNotification(post.getUserId(), userId, postId);
            }
        }
    }
    
    @Override
    @Transactional
    public void unlikePost(Long postId, Long userId) {
        // The count is lowered only when a like row exists, so unliking a post that was never
        // liked leaves the count unchanged.
        PostLike existing = postLikeMapper.findByPostIdAndUserId(postId, userId);
        if (existing != null) {
            postLikeMapper.delete(postId, userId);
            postMapper.updateLikeCount(postId, -1);
        }
    }
    
    @Override
    @Transactional
    public void favoritePost(Long postId, Long userId) {
        // Works like likePost, with the favorite relation and counter, but sends no notification.
        PostFavorite existing = postFavoriteMapper.findByPostIdAndUserId(postId, userId);
        if (existing == null) {
            PostFavorite favorite = new PostFavorite();
            favorite.setPostId(postId);
            favorite.setUserId(userId);
            postFavoriteMapper.insert(favorite);
            postMapper.updateFavoriteCount(postId, 1);
        }
    }
    
    @Override
    @Transactional
    public void unfavoritePost(Long postId, Long userId) {
        PostFavorite existing = postFavoriteMapper.findByPostIdAndUserId(postId, userId);
        if (existing != null) {
            postFavoriteMapper.delete(postId, userId);
            postMapper.updateFavoriteCount(postId, -1);
        }
    }
    
    @Override
    public void incrementViewCount(Long postId) {
        // Adds one to the view count on every call; no viewer is tracked here.
        postMapper.incrementViewCount(postId);
    }
    
    @Override
    public Map<String, Object> getAllPostsAdmin(Integer status, int page, int pageSize) {
        int offset = (page - 1) * pageSize;
        // status is passed to the mapper as a filter and may be null. Enrichment uses a null
        // viewer, so liked and favorited are false for every post.
        List<Post> posts = postMapper.findAllAdmin(status, offset, pageSize);
        long total = postMapper.countAllAdmin(status);
        
        enrichPosts(posts, null);
        
        Map<String, Object> result = new HashMap<>();
        result.put("list", posts);
        result.put("total", total);
        return result;
    }
    
    @Override
    @Transactional
    public void deletePostAdmin(Long id) {
        // Unlike deletePost, this admin soft delete does not check who owns the post.
        postMapper.softDelete(id);
    }
    
    @Override
    @Transactional
    public void hardDeletePostAdmin(Long id) {
        // Dependent rows for images, tags, likes, favorites and comments are removed before the
        // post row, all in one transaction. Only database rows are removed; image files on disk
        // are left in place.
        postImageMapper.deleteByPostId(id);
        postTagMapper.deleteByPostId(id);
        postLikeMapper.deleteByPostId(id);
        postFavoriteMapper.deleteByPostId(id);
        postCommentMapper.deleteByPostId(id);
        postMapper.hardDelete(id);
    }
    
    @Override
    @Transactional
    public void restorePostAdmin(Long id) {
        postMapper.restore(id);
    }
    
    @Override
    @Transactional
    public void approvePostAdmin(Long id) {
        postMapper.approve(id);
    }
    
    @Override
    @Transactional
    public void rejectPostAdmin(Long id) {
        postMapper.reject(id);
    }
    
    /**
     * Fills a page of posts using one batched query each for images, likes and favorites, plus one
     * tag query per post. A null or empty list returns without any query.
     */
    private void enrichPosts(List<Post> posts, Long currentUserId) {
        if (posts == null || posts.isEmpty()) {
            return;
        }
        
        List<Long> postIds = posts.stream().map(Post::getId).collect(Collectors.toList());
        
        // 批量查询所有图片
        List<PostImage> allImages = postImageMapper.findByPostIds(postIds);
        // Grouping by post id lets each post take its images from one batched result. A post with
        // no images gets an empty list below, never null.
        Map<Long, List<PostImage>> imageMap = allImages.stream()
            .collect(Collectors.groupingBy(PostImage::getPostId));
        
        // 逐个查询各动态的标签
        Map<Long, List<Tag>> tagMap = new java.util.HashMap<>();
        for (Post post : posts) {
            tagMap.put(post.getId(), postTagMapper.findTagsByPostId(post.getId()));
        }
        
        // 批量查询点赞和收藏状态
        List<Long> likedPostIds = new ArrayList<>();
        List<Long> favoritedPostIds = new ArrayList<>();
        // Without a viewer both lists stay empty, so every post gets liked and favorited set to
        // false.
        if (currentUserId != null) {
            likedPostIds = postLikeMapper.findLikedPostIds(currentUserId, postIds);
            favoritedPostIds = postFavoriteMapper.findFavoritedPostIds(currentUserId, postIds);
        }
        Set<Long> likedSet = new HashSet<>(likedPostIds);
        Set<Long> favoritedSet = new HashSet<>(favoritedPostIds);
        
        // 组装数据
        for (Post post : posts) {
            post.setImages(imageMap.getOrDefault(post.getId(), new ArrayList<>()));
            post.setTags(tagMap.getOrDefault(post.getId(), new ArrayList<>()));
            post.setLiked(likedSet.contains(post.getId()));
            post.setFavorited(favoritedSet.contains(post.getId()));
        }
    }
    
    /**
     * Single-post version that queries each part separately. When currentUserId is null, liked and
     * favorited are left as the Post already holds them, rather than being set to false as in
     * enrichPosts.
     */
    private void enrichPost(Post post, Long currentUserId) {
        if (post == null) {
            return;
        }
        
        // 查询图片
        List<PostImage> images = postImageMapper.findByPostId(post.getId());
        post.setImages(images);
        
        // 查询标签
        List<Tag> tags = postTagMapper.findTagsByPostId(post.getId());
        post.setTags(tags);
        
        // 查询点赞和收藏状态
        if (currentUserId != null) {
            PostLike like = postLikeMapper.findByPostIdAndUserId(post.getId(), currentUserId);
            post.setLiked(like != null);
            
            PostFavorite favorite = postFavoriteMapper.findByPostIdAndUserId(post.getId(), currentUserId);
            post.setFavorited(favorite != null);
        }
    }
}
