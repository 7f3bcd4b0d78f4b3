/*
 * Parcelable song record, so a song can travel in an Intent or Bundle. The parcel constructor
 * reads the fields in exactly the order writeToParcel writes them: seven strings, then two
 * booleans as bytes. A new field has to go in the same place in both sequences. Duration is kept
 * as text, not as a number.
 */
package com.syneno.slideshow.models.music;

import android.os.Parcel;
import android.os.Parcelable;

/** A song: a local file found on the device or one from the app's server. */
public class Music implements Parcelable {
    private String name;
    private String artist;
    private String audio;
    private String duration;
    private String parentId;
    private String license;
    private String fileName;
    private boolean localFile;
    private boolean favourite;

    public Music() {
    }

    /**
     * Copy constructor; a null source leaves every field at its default (null strings, false
     * flags).
     */
    public Music(Music other) {
        if (other == null) return;
        name = other.name;
        artist = other.artist;
        audio = other.audio;
        duration = other.duration;
        parentId = other.parentId;
        license = other.license;
        fileName = other.fileName;
        localFile = other.localFile;
        favourite = other.favourite;
    }

    protected Music(Parcel in) {
        name = in.readString();
        artist = in.readString();
        audio = in.readString();
        duration = in.readString();
        parentId = in.readString();
        license = in.readString();
        fileName = in.readString();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        localFile = in.readByte() != 0;
        favourite = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(artist);
        dest.writeString(audio);
        dest.writeString(duration);
        dest.writeString(parentId);
        dest.writeString(license);
        dest.writeString(fileName);
        // 1 for true and 0 for false, matching the read side.
        dest.writeByte((byte) (localFile ? 1 : 0));
        dest.writeByte((byte) (favourite ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is inside, so there are no content flags.
        return 0;
    }

    /**
     * The platform looks up this public static field by name when it rebuilds a Music from a
     * parcel.
     */
    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            // An array of nulls of the requested size.
            return new Music[size];
        }
    };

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
    public String getLicense() { return license; }
    public void setLicense(String license) { this.license = license; }
    /** Name of the file in the music folder once downloaded. */
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public boolean getLocalFile() { return localFile; }
    public void setLocalFile(boolean localFile) { this.localFile = localFile; }
    public boolean isFavourite() { return favourite; }
    public void setFavourite(boolean favourite) { this.favourite = favourite; }
}
