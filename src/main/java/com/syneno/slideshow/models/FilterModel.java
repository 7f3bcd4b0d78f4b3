/*
 * Plain holder for one filter entry. It is either built empty and filled by setters, or built with
 * the full constructor. String fields start as empty strings except path, which starts null; type
 * starts as Transition.IMAGE.
 */
package com.syneno.slideshow.models;

import com.syneno.slideshow.imagetovideo.Transition;

/** A colour filter (.acv curve file) offered by the content server; "none" is the plain look. */
public class FilterModel {
    private String id = "";
    private String parentId = "";
    private String displayName = "";
    private String serverName = "";
    private String fileName = "";
    private String preview = "";
    private String image = "";
    /**
     * The only string field left null by default.
     */
    private String path;
    /**
     * Stays 0 unless the full constructor sets it; there is no setter.
     */
    private int resId;
    private boolean localFile;
    private boolean pro;
    private Transition type = Transition.IMAGE;

    public FilterModel() {
    }

    /**
     * displayName also seeds serverName and fileName, so all three match until a setter changes
     * one.
     */
    public FilterModel(String id, String displayName, String parentId, int resId, boolean localFile, boolean pro, Transition type) {
        this.id = id;
        this.displayName = displayName;
        this.serverName = displayName;
        this.fileName = displayName;
        this.parentId = parentId;
        this.resId = resId;
        this.localFile = localFile;
        this.pro = pro;
        this.type = type;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getPreview() { return preview; }
    public void setPreview(String preview) { this.preview = preview; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getResId() { return resId; }
    public boolean getLocalFile() { return localFile; }
    public void setLocalFile(boolean localFile) { this.localFile = localFile; }
    public boolean getPro() { return pro; }
    public void setPro(boolean pro) { this.pro = pro; }
    /**
     * No setter: type is fixed by the constructor, and stays IMAGE with the no-argument one.
     */
    public Transition getType() { return type; }
}
