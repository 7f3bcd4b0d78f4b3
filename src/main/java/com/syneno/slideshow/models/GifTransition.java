/*
 * Mutable holder for one transition entry, with public fields, a constructor that sets the basics
 * and a copy constructor. Unset fields stay null, false or 0, except image and fileName, which
 * start empty, and type, which starts NONE.
 */
package com.syneno.slideshow.models;

import com.syneno.slideshow.imagetovideo.Transition;

/** A transition from the content server (module 2): a JSON file or a zip unpacked to a folder. */
public class GifTransition {
    public String id;
    public String parentId;
    public String displayName;
    public String serverName;
    public String preview;
    public int thumb;
    public boolean pro;
    /** Download URL. */
    public String image = "";
    public Transition type = Transition.NONE;
    public boolean jsonTran;
    public String fileName = "";
    public boolean localFile;
    public String path;

    public GifTransition() {
    }

    public GifTransition(String id, String displayName, String parentId, int thumb, boolean localFile, boolean pro, Transition type) {
        this.id = id;
        this.displayName = displayName;
        // serverName starts equal to displayName.
        this.serverName = displayName;
        this.parentId = parentId;
        this.thumb = thumb;
        this.localFile = localFile;
        this.pro = pro;
        this.type = type;
    }

    /**
     * Copies every field one by one; a null o throws NullPointerException.
     */
    public GifTransition(GifTransition o) {
        id = o.id;
        parentId = o.parentId;
        displayName = o.displayName;
        serverName = o.serverName;
        preview = o.preview;
        thumb = o.thumb;
        pro = o.pro;
        image = o.image;
        type = o.type;
        jsonTran = o.jsonTran;
        fileName = o.fileName;
        localFile = o.localFile;
        path = o.path;
    }
}
