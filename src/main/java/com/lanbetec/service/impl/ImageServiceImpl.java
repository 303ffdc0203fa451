/*
 * Manages gallery images. Uploads and edited copies are stored on disk in per-album folders, each
 * with a thumbnail beside it, and recorded through ImageMapper. Reads go back through the mapper
 * and either get their tags filled in or have their paths rewritten into web paths. Spring calls
 * afterPropertiesSet once after injection; it turns a relative upload path into an absolute one,
 * and every write method builds its paths from that value. Uploads read the NSFW switch again for
 * each file. Deleting an image removes its files, clears an album cover that points at it,
 * disables its share links and then deletes the row.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.Album;
import com.lanbetec.entity.Image;
import com.lanbetec.exception.NsfwImageException;
import com.lanbetec.mapper.AlbumMapper;
import com.lanbetec.mapper.ImageMapper;
import com.lanbetec.service.ImageService;
import com.lanbetec.service.NsfwDetectionService;
import com.lanbetec.service.ShareLinkService;
import com.lanbetec.service.SystemConfigService;
import com.lanbetec.service.TagService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImageServiceImpl implements ImageService, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(ImageServiceImpl.class);

    @Autowired
    private ImageMapper imageMapper;

    @Autowired
    private ShareLinkService shareLinkService;

    @Autowired
    private AlbumMapper albumMapper;

    @Autowired
    private TagService tagService;
    
    /**
     * Optional. When no NsfwDetectionService bean exists this stays null, and uploads skip content
     * checks entirely.
     */
    @Autowired(required = false)
    private NsfwDetectionService nsfwDetectionService;
    
    /**
     * Optional. When it is absent, isNsfwEnabled falls back to nsfwEnabledDefault.
     */
    @Autowired(required = false)
    private SystemConfigService systemConfigService;

    /**
     * Defaults to the relative folder "upload". afterPropertiesSet replaces it with an absolute
     * path, so the filePath values written by uploads are absolute disk paths.
     */
    @Value("${gallery.upload-path:upload}")
    private String uploadPath;
    
    @Value("${gallery.nsfw.enabled:false}")
    private boolean nsfwEnabledDefault;
    
    /**
     * 获取NSFW检测是否启用（优先读取系统配置，否则使用配置文件默认值）
     */
    private boolean isNsfwEnabled() {
        // Read on every call, so a change in the system configuration applies to the next upload
        // without a restart.
        if (systemConfigService != null) {
            return systemConfigService.getBooleanValue("nsfw.enabled", nsfwEnabledDefault);
        }
        return nsfwEnabledDefault;
    }

    /**
     * 配置属性设置完成后，将相对路径转换为绝对路径
     */
    @Override
    public void afterPropertiesSet() {
        // Example: with working directory /srv/app and the default value, uploadPath becomes
        // /srv/app/upload. An absolute setting such as /data/img is kept unchanged.
        if (!Paths.get(uploadPath).isAbsolute()) {
            // 相对路径，从当前工作目录解析
            String projectDir = System.getProperty("user.dir");
            uploadPath = Paths.get(projectDir, uploadPath).toString();
        }
    }

    @Override
    public Image findById(Long id) {
        return imageMapper.findById(id);
    }

    @Override
    public List<Image> findByAlbumId(Long albumId) {
        List<Image> list = imageMapper.findByAlbumId(albumId);
        // 填充标签
        for (Image img : list) {
            // Tags are loaded with one extra query per image, so a list of n images costs n+1
            // queries.
            img.setTags(tagService.findTagsByImageId(img.getId()));
        }
        return list;
    }

    @Override
    public void uploadImages(Long userId, Long albumId, MultipartFile[] files) {
        // Files are processed one at a time with no rollback. If a later file fails its type check
        // or its IO, the files and rows already written for earlier files remain.
        for (MultipartFile file : files) {
            try {
                // NSFW内容检测（读取系统配置）
                boolean nsfwEnabled = isNsfwEnabled();
                // The switch is read again for every file in the batch.
                logger.info("NSFW检测状态: enabled={}, service={}", nsfwEnabled, nsfwDetectionService != null);
                
                // The switch and the bean must both be present. Otherwise the image is stored
                // without a check.
                if (nsfwEnabled && nsfwDetectionService != null) {
                    try {
                        logger.info("开始NSFW检测: {}", file.getOriginalFilename());
                        // With NsfwDetectionServiceImpl, detection errors already come back as
                        // true here, so only a real unsafe verdict reaches the throw below.
                        boolean isSafe = nsfwDetectionService.isSafeImage(file);
                        logger.info("NSFW检测结果: safe={}", isSafe);
                        
                        if (!isSafe) {
                            logger.warn("检测到不良内容，拒绝上传图片: {}", file.getOriginalFilename());
                            throw new NsfwImageException("图片包含不良内容，已被系统拒绝");
                        }
                    } catch (Exception e) {
                        // 如果是NsfwImageException或包含"不良内容"信息，重新抛出予以拒绝
                        if (e instanceof NsfwImageException || (e.getMessage() != null && e.getMessage().contains("不良内容"))) {
                            // A rejection is recognised either by its exception type or by a
                            // message that carries the same rejection phrase, and it is rethrown
                            // to stop the whole batch. Any other failure is only logged below, and
                            // the upload continues.
                            throw e;
                        }
                        // 其他异常（如服务不可用）只记录日志，不阻塞上传
                        logger.error("NSFW检测失败: {}", e.getMessage());
                    }
                }
                
                // 原始文件名
                String originalName = file.getOriginalFilename();
                // 扩展名
                String ext = originalName != null && originalName.contains(".") ? originalName.substring(originalName.lastIndexOf('.')).toLowerCase() : "";
                // 校验扩展名
                if (!Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".webp").contains(ext)) {
                    // ext includes the dot and is lower-cased, so "Photo.JPG" gives ".jpg" and
                    // passes, while a name with no dot gives "" and is rejected. This
                    // RuntimeException is not caught by the IOException handler, so it propagates
                    // and ends the loop.
                    throw new RuntimeException("不支持的图片类型");
                }
                // UUID 重命名
                String uuid = UUID.randomUUID().toString().replace("-", "");
                // The random 32-hex-character name replaces the client's name on disk. The
                // original name is kept only in the database row.
                String filename = uuid + ext;

                // 保存路径
                String saveDir = uploadPath + File.separator + "album_" + albumId;
                // Example: uploadPath /srv/app/upload and albumId 7 give
                // /srv/app/upload/album_7/<uuid>.png.
                String filePath = saveDir + File.separator + filename;

                // 保存文件
                File destFile = new File(filePath);
                File parentDir = destFile.getParentFile();
                if (!parentDir.exists()) {
                    // Creates the album folder on the first upload to it. The return value is not
                    // checked, so a failure shows up as an IOException from transferTo.
                    parentDir.mkdirs();
                }
                // The file must be saved before the thumbnail step, because Thumbnails and
                // Files.copy read the saved file from disk and not from the request.
                file.transferTo(destFile);

                // 生成缩略图路径
                String thumbPath = saveDir + File.separator + uuid + "_thumb" + ext;

                // 生成缩略图（WebP格式直接用原图作为缩略图）
                if (ext.equals(".webp")) {
                    // WebP格式缩略图：直接复制原图
                    Files.copy(Paths.get(filePath), Paths.get(thumbPath), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    // 其他格式：正常生成缩略图
                    Thumbnails.of(filePath)
                            .size(400, 400)
                            .toFile(thumbPath);
                }

                // 保存到数据库
                Image image = new Image();
                // By this point the original and its thumbnail, named <uuid>_thumb<ext> in the
                // same folder, both exist. Thumbnailator's size(400, 400) keeps the aspect ratio,
                // so a 1600x1200 JPEG becomes 400x300. WebP files are copied unchanged.
                image.setFilename(filename);
                image.setOriginalName(originalName);
                image.setFilePath(filePath);
                image.setThumbnailPath(thumbPath);
                // The size is taken from the upload, not from the file on disk.
                image.setFileSize(file.getSize());
                image.setAlbumId(albumId);
                image.setUserId(userId);
                image.setViewCount(0);
                // The row holds absolute disk paths. findAll and findByIds rewrite them into web
                // paths when they are read.
                imageMapper.insertImage(image);

            } catch (IOException e) {
                // IO failures on the disk file or the thumbnail are wrapped as unchecked
                // exceptions, which stops the remaining files in the batch.
                throw new RuntimeException("图片上传失败: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void updateImage(Image image) {
        imageMapper.updateImage(image);
    }

    @Override
    public void deleteImage(Long id) {
        // The row is looked up first because its file paths and album id are needed before it is
        // deleted.
        Image image = imageMapper.findById(id);
        if (image != null) {
            // 删除文件
            if (image.getFilePath() != null) {
                // Paths are used exactly as stored, which uploadImages writes as absolute disk
                // paths.
                File file = new File(image.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
            }
            if (image.getThumbnailPath() != null) {
                File thumb = new File(image.getThumbnailPath());
                if (thumb.exists()) {
                    thumb.delete();
                }
            }

            // 如果删除的是相册封面，则清空相册封面关联
            Long albumId = image.getAlbumId();
            if (albumId != null) {
                Album album = albumMapper.findById(albumId);
                // equals is called on the image id, so a null cover simply fails the match. The
                // cover is reset to null only when it points at this image.
                if (album != null && image.getId().equals(album.getCoverImage())) {
                    albumMapper.updateCoverImage(albumId, null);
                }
            }
        }
        // 失效图片分享链接
        if (shareLinkService != null) {
            // This runs even when no row was found, so share links are disabled for the id in
            // either case. Links are disabled both where the image is the direct target and where
            // it appears in a batch share, keyed by the id as a string.
            shareLinkService.disableByTypeAndTargetId("image", String.valueOf(id));
            shareLinkService.disableBatchImagesByImgId(String.valueOf(id));
        }
        // 从数据库删除
        imageMapper.deleteImage(id);
    }

    @Override
    public List<Image> searchByKeyword(String keyword) {
        // Fills tags per image, the same way as findByAlbumId.
        List<Image> list = imageMapper.searchByKeyword(keyword);
        // 填充标签
        for (Image img : list) {
            img.setTags(tagService.findTagsByImageId(img.getId()));
        }
        return list;
    }

    @Override
    public List<Image> findByTagId(Long tagId) {
        List<Image> list = imageMapper.findByTagId(tagId);
        // 填充标签
        for (Image img : list) {
            img.setTags(tagService.findTagsByImageId(img.getId()));
        }
        return list;
    }

    @Override
    public List<Image> searchImages(String keyword, List<Long> tagIds, Long albumId, Long userId, int page, int pageSize) {
        // page is 1-based: page 3 with pageSize 20 gives offset 40. Page 0 gives a negative
        // offset.
        int offset = (page - 1) * pageSize;
        List<Image> list = imageMapper.searchImages(keyword, tagIds, albumId, userId, offset, pageSize);
        // 填充标签
        for (Image img : list) {
            img.setTags(tagService.findTagsByImageId(img.getId()));
        }
        return list;
    }

    @Override
    public List<Image> findAll() {
        // Tags are left unset here. Instead, the stored disk paths are rewritten for the browser.
        List<Image> list = imageMapper.findAll();
        // 转换所有实际路径为Web访问路径
        for (Image img : list) {
            if (img.getFilePath() != null && img.getFilePath().contains("upload")) {
                String webPath = img.getFilePath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
                    img.setFilePath(webPath);
                }
            }
            // The thumbnail path gets the same conversion on its own.
            if (img.getThumbnailPath() != null && img.getThumbnailPath().contains("upload")) {
                String webPath = img.getThumbnailPath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
                    img.setThumbnailPath(webPath);
                }
            }
        }
        return list;
    }

    // 统计图片总数
    @Override
    public long countImages() {
        return imageMapper.countImages();
    }

    // 分页版本
    @Override
    public List<Image> findImagesPaged(Long albumId, int offset, int pageSize) {
        // offset is passed through as given, unlike searchImages, which derives it from a page
        // number.
        List<Image> list = imageMapper.findImagesPaged(albumId, offset, pageSize);
        // 填充标签
        for (Image img : list) {
            img.setTags(tagService.findTagsByImageId(img.getId()));
        }
        return list;
    }

    // 统计相册内图片数量
    @Override
    public long countByAlbum(Long albumId) {
        return imageMapper.countByAlbum(albumId);
    }

    @Override
    public List<Image> findAllPagedAdmin(int offset, int pageSize, Long userId) {
        return imageMapper.findAllPagedAdmin(offset, pageSize, userId);
    }

    @Override
    public long countAllAdmin(Long userId) {
        return imageMapper.countAllAdmin(userId);
    }
    
    @Override
    public List<Image> findByUserId(Long userId) {
        // Returns rows as stored, with no tags and no path conversion.
        return imageMapper.findByUserId(userId);
    }
    
    @Override
    public List<Image> findByIds(List<Long> ids) {
        // A null or empty id list returns an immutable empty list without querying.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Image> list = imageMapper.findByIds(ids);
        // 转换所有实际路径为Web访问路径
        for (Image img : list) {
            // Same path rewriting as findAll.
            if (img.getFilePath() != null && img.getFilePath().contains("upload")) {
                String webPath = img.getFilePath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
                    img.setFilePath(webPath);
                }
            }
            if (img.getThumbnailPath() != null && img.getThumbnailPath().contains("upload")) {
                String webPath = img.getThumbnailPath().replace("\\", "/");
                int idx = webPath.indexOf("upload");
                if (idx != -1) {
                    webPath = "/" + webPath.substring(idx);
                    img.setThumbnailPath(webPath);
                }
            }
        }
        return list;
    }
    
    @Override
    public Image saveEditedImage(MultipartFile file, Image originalImage, Long albumId, Long userId, String saveMode) throws Exception {
        // 获取原始文件名的扩展名
        String originalName = originalImage.getOriginalName();
        // The extension comes from the original image's stored name, not from the uploaded file,
        // so an edit of photo.png is saved as .png. A name with no dot is replaced by
        // edited_image.jpg, which gives .jpg and also feeds the copy's originalName.
        if (originalName == null || !originalName.contains(".")) {
            originalName = "edited_image.jpg";
        }
        String ext = originalName.substring(originalName.lastIndexOf('.')).toLowerCase();
        
        // 校验扩展名
        if (!Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".webp").contains(ext)) {
            // An unsupported extension is replaced with .jpg rather than rejected, unlike in
            // uploadImages. The bytes are written exactly as received.
            ext = ".jpg"; // 默认使用jpg
        }
        
        // UUID 重命名
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String filename = uuid + ext;
        
        // 保存路径
        String saveDir = uploadPath + File.separator + "album_" + albumId;
        // Saved in the folder of the albumId argument, which may differ from the original image's
        // album.
        String filePath = saveDir + File.separator + filename;
        
        // 保存文件
        File destFile = new File(filePath);
        File parentDir = destFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Edited images get no NSFW check.
        file.transferTo(destFile);
        
        // 生成缩略图路径
        String thumbPath = saveDir + File.separator + uuid + "_thumb" + ext;
        
        // 生成缩略图
        if (ext.equals(".webp")) {
            // Thumbnails are made as in uploadImages: WebP files are copied, and other formats are
            // scaled to fit 400x400.
            Files.copy(Paths.get(filePath), Paths.get(thumbPath), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Thumbnails.of(filePath)
                    .size(400, 400)
                    .toFile(thumbPath);
        }
        
        // Any saveMode other than exactly "overwrite", including null, saves a copy.
        if ("overwrite".equals(saveMode)) {
            // 覆盖原图：旧文件可能是相对URL路径，需要转换为实际文件路径
            String oldFilePath = originalImage.getFilePath();
            String oldThumbPath = originalImage.getThumbnailPath();
            
            // 删除旧文件（将相对URL路径转换为实际文件路径）
            if (oldFilePath != null) {
                String actualOldPath = oldFilePath;
                // The incoming image may carry a web path from findAll or findByIds. Example:
                // uploadPath /srv/app/upload and /upload/album_7/a.png give
                // /srv/app/upload/album_7/a.png, because substring(7) drops "/upload" and keeps
                // the slash. Other paths starting with a slash lose it and resolve against the
                // working directory. Paths without a leading slash are used unchanged.
                if (oldFilePath.startsWith("/upload/")) {
                    actualOldPath = uploadPath + oldFilePath.substring(7); // 去掉/upload前缀
                } else if (oldFilePath.startsWith("/")) {
                    actualOldPath = oldFilePath.substring(1);
                }
                File oldFile = new File(actualOldPath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
            if (oldThumbPath != null) {
                String actualOldThumbPath = oldThumbPath;
                if (oldThumbPath.startsWith("/upload/")) {
                    // Same mapping for the thumbnail path.
                    actualOldThumbPath = uploadPath + oldThumbPath.substring(7);
                } else if (oldThumbPath.startsWith("/")) {
                    actualOldThumbPath = oldThumbPath.substring(1);
                }
                File oldThumb = new File(actualOldThumbPath);
                if (oldThumb.exists()) {
                    oldThumb.delete();
                }
            }
            
            // 更新数据库记录
            originalImage.setFilename(filename);
            originalImage.setFilePath(filePath);
            originalImage.setThumbnailPath(thumbPath);
            originalImage.setFileSize(file.getSize());
            // The old files are already deleted when this update runs. Only the filename, the
            // paths and the size are set on the entity; its id, originalName and other fields are
            // left as they were.
            imageMapper.updateImageFile(originalImage);
            
            return originalImage;
        } else {
            // 保存副本
            Image newImage = new Image();
            newImage.setFilename(filename);
            // The copy is named "edited_" plus the original name and takes over only the
            // description. Its view count starts at zero, and tags are not copied.
            newImage.setOriginalName("edited_" + originalName);
            newImage.setFilePath(filePath);
            newImage.setThumbnailPath(thumbPath);
            newImage.setFileSize(file.getSize());
            newImage.setAlbumId(albumId);
            newImage.setUserId(userId);
            newImage.setViewCount(0);
            newImage.setDescription(originalImage.getDescription());
            
            imageMapper.insertImage(newImage);
            
            return newImage;
        }
    }
}
