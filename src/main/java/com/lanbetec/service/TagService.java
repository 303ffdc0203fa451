/*
 * Declares tag lookup and creation by name, plus the link between tags and images: listing either
 * side by the other's id, and adding or removing a link.
 */
package com.lanbetec.service;

import com.lanbetec.entity.Tag;

import java.util.List;

public interface TagService {
    Tag findById(Long id);
    
    Tag findByName(String name);
    
    List<Tag> findAll();
    
    Tag createTag(String name);
    
    void deleteTag(Long id);
    
    List<Tag> findTagsByImageId(Long imageId);
    
    List<Long> findImageIdsByTagId(Long tagId);
    
    void addTagToImage(Long imageId, Long tagId);
    
    void removeTagFromImage(Long imageId, Long tagId);
}
