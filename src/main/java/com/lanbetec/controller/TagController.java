/*
 * Provides a thin REST layer under /api/tags that passes every call straight to TagService. It
 * covers listing, creating by name and deleting tags, and listing, attaching and detaching the
 * tags of one image. Inputs come from path variables and query parameters, not from request
 * bodies.
 */
package com.lanbetec.controller;

import com.lanbetec.entity.Tag;
import com.lanbetec.service.TagService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tags")
public class TagController {
    @Autowired
    private TagService tagService;

    @GetMapping
    public List<Tag> listTags() {
        return tagService.findAll();
    }

    @PostMapping
    public Tag createTag(@RequestParam String name) {
        return tagService.createTag(name);
    }

    @DeleteMapping("/{id}")
    public void deleteTag(@PathVariable Long id) {
        tagService.deleteTag(id);
    }

    @GetMapping("/image/{imageId}")
    public List<Tag> getTagsByImage(@PathVariable Long imageId) {
        return tagService.findTagsByImageId(imageId);
    }

    @PostMapping("/image/{imageId}/add")
    public void addTagToImage(@PathVariable Long imageId, @RequestParam Long tagId) {
        tagService.addTagToImage(imageId, tagId);
    }

    @PostMapping("/image/{imageId}/remove")
    public void removeTagFromImage(@PathVariable Long imageId, @RequestParam Long tagId) {
        tagService.removeTagFromImage(imageId, tagId);
    }
}
