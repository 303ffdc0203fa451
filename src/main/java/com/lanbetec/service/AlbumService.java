/*
 * Declares the album operations the rest of the program calls: lookups by owner and parent,
 * writes, paged admin listing paired with a total count, and cover selection.
 */
package com.lanbetec.service;

import com.lanbetec.entity.Album;

import java.util.List;

public interface AlbumService {
    Album findById(Long id);
    
    List<Album> findByUserId(Long userId);
    
    List<Album> findByParentIdAndUserId(Long parentId, Long userId);
    
    void createAlbum(Album album);
    
    void updateAlbum(Album album);
    
    void deleteAlbum(Long id);
    
    List<Album> findAll();
    
    long countAlbums();
    
    List<Album> findAllPagedAdmin(int offset, int pageSize);
    
    long countAllAdmin();
    
    void setAlbumCover(Long albumId, Long coverImage);
}
