/*
 * Thin service over TagMapper for reading, creating and deleting tags and for linking tags to
 * images. Only createTag adds logic, reusing an existing tag with the same name instead of
 * inserting another.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.Tag;
import com.lanbetec.mapper.TagMapper;
import com.lanbetec.service.TagService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TagServiceImpl implements TagService {
    
    @Autowired
    private TagMapper tagMapper;
    
    @Override
    public Tag findById(Long id) {
        return tagMapper.findById(id);
    }
    
    @Override
    public Tag findByName(String name) {
        return tagMapper.findByName(name);
    }
    
    @Override
    public java.util.List<Tag> findAll() {
        return tagMapper.findAll();
    }
    
    @Override
    public Tag createTag(String name) {
        // Looking up the name first means repeated calls with the same name, such as "cat", return
        // the tag already stored instead of inserting a second row.
        Tag exist = tagMapper.findByName(name);
        if (exist != null) {
            return exist;
        }
        Tag tag = new Tag();
        tag.setName(name);
        tagMapper.insertTag(tag);
        return tag;
    }
    
    @Override
    public void deleteTag(Long id) {
        tagMapper.deleteTag(id);
    }
    
    @Override
    public java.util.List<Tag> findTagsByImageId(Long imageId) {
        return tagMapper.findTagsByImageId(imageId);
    }
    
    @Override
    public java.util.List<Long> findImageIdsByTagId(Long tagId) {
        return tagMapper.findImageIdsByTagId(tagId);
    }
    
    @Override
    public void addTagToImage(Long imageId, Long tagId) {
        tagMapper.addTagToImage(imageId, tagId);
    }
    
    @Override
    public void removeTagFromImage(Long imageId, Long tagId) {
        tagMapper.removeTagFromImage(imageId, tagId);
    }
}
