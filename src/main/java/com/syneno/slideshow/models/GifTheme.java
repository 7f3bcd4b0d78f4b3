package com.syneno.slideshow.models;

import com.syneno.slideshow.imagetovideo.Transition;
import com.syneno.slideshow.models.music.Music;

/** A theme from the content server (module 3): a zip unpacked to themePath, with an optional transition and song. */
public class GifTheme {
    public String id;
    public String name;
    public String parentId;
    public int thumb;
    /** Preview image URL. */
    public String image;
    /** Theme zip URL. */
    public String otherFile;
    public String transition;
    public String music;
    public GifTransition gifTransition;
    public Music musicModel;
    public boolean isPro;
    public String fileName;
    public Transition type = Transition.NONE;
    public String themePath;
    public boolean localFile;
    public boolean isJson;
    public String zipName;

    public GifTheme() {
    }

    public GifTheme(String id, String name, String parentId, int thumb, boolean localFile, boolean isPro, Transition type) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.thumb = thumb;
        this.localFile = localFile;
        this.isPro = isPro;
        this.type = type;
    }
}
