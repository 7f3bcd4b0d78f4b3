package com.syneno.slideshow.models.music;

/** A song: a local file found on the device or one from the app's server. */
public class Music {
    private String name;
    private String artist;
    private String audio;
    private String duration;
    private String parentId;
    private boolean localFile;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getAudio() { return audio; }
    public void setAudio(String audio) { this.audio = audio; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public boolean getLocalFile() { return localFile; }
    public void setLocalFile(boolean localFile) { this.localFile = localFile; }
}
