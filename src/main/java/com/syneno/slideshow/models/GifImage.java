package com.syneno.slideshow.models;

/** One overlay (sticker or text) on the GIF timeline; start and duration in ms. */
public class GifImage {
    public String id;
    private int start;
    private int duration;

    public GifImage(String id, int start, int duration) {
        this.id = id;
        this.start = start;
        this.duration = duration;
    }

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
