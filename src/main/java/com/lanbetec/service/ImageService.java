/*
 * Declares the image operations used across the program, from single and batch lookups to upload,
 * search, admin paging and saving edited files. Paged queries come paired with a count method that
 * takes the same filter, so callers can build page totals.
 */
package com.lanbetec.service;

import com.lanbetec.entity.Image;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ImageService {
    Image findById(Long id);
    
    List<Image> findByAlbumId(Long albumId);
    
    void uploadImages(Long userId, Long albumId, MultipartFile[] files);
    
    void updateImage(Image image);
    
    void deleteImage(Long id);
    
    List<Image> searchByKeyword(String keyword);
    
    List<Image> findByTagId(Long tagId);
    
    List<Image> searchImages(String keyword, List<Long> tagIds, Long albumId, Long userId, int page, int pageSize);
    
    List<Image> findAll();
    
    long countImages();
    
    /**
     * Takes a row offset, not a page number, unlike searchImages.
     */
    List<Image> findImagesPaged(Long albumId, int offset, int pageSize);
    
    long countByAlbum(Long albumId);
    
    List<Image> findAllPagedAdmin(int offset, int pageSize, Long userId);
    
    long countAllAdmin(Long userId);
    
    List<Image> findByUserId(Long userId);
    
    List<Image> findByIds(List<Long> ids);
    
    /**
     * Declared to throw Exception, so every caller must handle failures from reading the upload or
     * storing the result; saveMode arrives as a plain string.
     */
    Image saveEditedImage(MultipartFile file, Image originalImage, Long albumId, Long userId, String saveMode) throws Exception;
}
