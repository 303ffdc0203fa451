/*
 * Implements album management over the album mapper, and reads pass straight through to it. Writes
 * keep album names unique among one owner's albums under the same parent by appending a counter.
 * Deletion removes an album together with its nested albums, its upload folder and its album share
 * links.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.Album;
import com.lanbetec.mapper.AlbumMapper;
import com.lanbetec.service.AlbumService;
import com.lanbetec.service.ShareLinkService;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AlbumServiceImpl implements AlbumService {
    
    @Autowired
    private AlbumMapper albumMapper;

    @Autowired
    private ShareLinkService shareLinkService;

    /**
     * Root folder for uploads, defaulting to the relative path upload; each album's files sit
     * under uploadPath/album_<id>.
     */
    @Value("${gallery.upload-path:upload}")
    private String uploadPath;
    
    @Override
    public Album findById(Long id) {
        return albumMapper.findById(id);
    }
    
    @Override
    public List<Album> findByUserId(Long userId) {
        return albumMapper.findByUserId(userId);
    }
    
    @Override
    public List<Album> findByParentIdAndUserId(Long parentId, Long userId) {
        return albumMapper.findByParentIdAndUserId(parentId, userId);
    }
    
    @Override
    public void createAlbum(Album album) {
        String baseName = album.getName();
        String name = baseName;
        int idx = 1;

        // Probes names until the mapper finds no album with this parent, name and user; e.g. with
        // Trip and Trip(1) taken it tries Trip, then Trip(1), then stores Trip(2). The counter
        // always goes on the base name, so suffixes never stack.
        while (!albumMapper.findByParentIdAndName(album.getParentId(), name, album.getUserId()).isEmpty()) {
            name = baseName + "(" + idx + ")";
            idx++;
        }
        album.setName(name);
        
        albumMapper.insertAlbum(album);
    }
    
    @Override
    public void updateAlbum(Album album) {
        String baseName = album.getName();
        String name = baseName;
        int idx = 1;
        
        // Same probe as createAlbum, but a match carrying this album's own id does not count, so
        // saving under its current name keeps it unchanged and only a different sibling with that
        // name forces a suffix.
        while (true) {
            List<Album> sameNameList = albumMapper.findByParentIdAndName(album.getParentId(), name, album.getUserId());
            boolean hasOther = false;
            for (Album a : sameNameList) {
                if (!a.getId().equals(album.getId())) {
                    hasOther = true;
                    break;
                }
            }
            if (!hasOther) {
                break;
            }
            name = baseName + "(" + idx + ")";
            idx++;
        }
        album.setName(name);
        
        albumMapper.updateAlbum(album);
    }
    
    @Override
    public void deleteAlbum(Long id) {
        deleteAlbumRecursively(id);
    }

    private void deleteAlbumRecursively(Long id) {
        // Children are deleted first, depth-first, so every descendant's folder, share links and
        // row are gone before this album's own.
        List<Album> children = albumMapper.findByParentId(id);
        if (children != null) {
            for (Album child : children) {
                deleteAlbumRecursively(child.getId());
            }
        }

        String albumDir = uploadPath + File.separator + "album_" + id;
        File dir = new File(albumDir);
        // A missing folder is skipped rather than treated as an error.
        if (dir.exists() && dir.isDirectory()) {
            deleteDirectoryRecursively(dir);
        }

        if (shareLinkService != null) {
            shareLinkService.disableByTypeAndTargetId("album", String.valueOf(id));
        }

        albumMapper.deleteAlbum(id);
    }

    private void deleteDirectoryRecursively(File dir) {
        // listFiles returns null for a plain file, which ends the recursion there; contents are
        // deleted before the directory holding them.
        File[] allContents = dir.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectoryRecursively(file);
            }
        }
        dir.delete();
    }
    
    @Override
    public List<Album> findAll() {
        return albumMapper.findAll();
    }
    
    @Override
    public long countAlbums() {
        return albumMapper.countAlbums();
    }
    
    @Override
    public List<Album> findAllPagedAdmin(int offset, int pageSize) {
        return albumMapper.findAllPagedAdmin(offset, pageSize);
    }
    
    @Override
    public long countAllAdmin() {
        return albumMapper.countAllAdmin();
    }
    
    @Override
    public void setAlbumCover(Long albumId, Long coverImage) {
        albumMapper.updateCoverImage(albumId, coverImage);
    }
}
