package com.mivorio.dev230101.app214419;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's folder, a file path, or a web URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the track types resource array ("file" or "live_stream").
     */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An empty or unknown name is a file.
         */
        static Type fromName(String name) {
            // The name is trimmed and compared ignoring case, so " Live_Stream " gives
            // LIVE_STREAM; "file", null and anything else give FILE.
            if (name != null && LIVE_STREAM.name().equalsIgnoreCase(name.trim())) return LIVE_STREAM;
            return FILE;
        }
    }

    /**
     * empty() returns this one shared instance every time, not a fresh item.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String source = "";
    public String description = "";
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String source, String title, String description, Type type) {
        // Nulls become "" or FILE, so items built here have non-null fields.
        this.source = source != null ? source : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        // Locale.US makes the lowercasing independent of the device language.
        String lower = source != null ? source.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Neither a web URL nor an absolute file path: the source is relative to the playlist's asset folder.
     */
    public boolean isAsset() {
        // An empty source matches none of the three kinds.
        return source != null && source.length() > 0 && !isWebUrl() && !source.startsWith("/");
    }

    /**
     * An asset's path: its source under folder, or the source alone when folder is null or empty.
     */
    public String getAssetPath(String folder) {
        // For example, folder "music" and source "a.mp3" give "music/a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + source : source;
    }

    public boolean isDownloadable() {
        return isWebUrl() && !type.isLiveStream();
    }

    /**
     * Trimmed source without a trailing slash; "" for null.
     */
    public static String normalizeSource(String source) {
        if (source == null) return "";
        String result = source.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Both null, or equal items.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(title, other.title) && ObjectUtil.equal(artist, other.artist)
                && ObjectUtil.equal(album, other.album) && ObjectUtil.equal(year, other.year)
                && ObjectUtil.equal(source, other.source) && ObjectUtil.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the source stays consistent with equals, which also compares the source.
        return source != null ? source.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read the fields back in this exact order.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source);
        out.writeString(description);
        // The type is sent as its enum name, and valueOf restores it when reading.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
