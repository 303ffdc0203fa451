/*
 * A named tag. Images link to tags through the image_tag table, which ImageMapper joins for tag
 * lookups and searches.
 */
package com.lanbetec.entity;

import java.util.Date;

public class Tag {
    private Long id;
    private String name;
    private Date createdTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
}
