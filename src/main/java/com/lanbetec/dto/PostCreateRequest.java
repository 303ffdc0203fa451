/*
 * Request body for creating or editing a post. It carries text, a visibility value, and lists of
 * image and tag ids.
 */
package com.lanbetec.dto;

import java.util.List;

public class PostCreateRequest {
    private String content;
    /**
     * Post documents three values: public, followers and private.
     */
    private String visibility;
    private List<Long> imageIds;
    private List<Long> tagIds;
    /**
     * Kept apart from imageIds, so a single request can carry both image ids to attach and image
     * ids to remove.
     */
    private List<Long> deleteImageIds;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getVisibility() { return visibility; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
    public List<Long> getImageIds() { return imageIds; }
    public void setImageIds(List<Long> imageIds) { this.imageIds = imageIds; }
    public List<Long> getTagIds() { return tagIds; }
    public void setTagIds(List<Long> tagIds) { this.tagIds = tagIds; }
    public List<Long> getDeleteImageIds() { return deleteImageIds; }
    public void setDeleteImageIds(List<Long> deleteImageIds) { this.deleteImageIds = deleteImageIds; }
}
