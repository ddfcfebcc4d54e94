/*
 * One playlist track, held as a value with public fields. Its Type decides how the player opens
 * it: an asset from the APK, a remote file that can be cached, or a live stream. Equality covers
 * all seven fields. In the Parcelable form the fields go in a fixed order that writeToParcel and
 * CREATOR must keep in step. The type travels as its name and comes back through fromName, so a
 * missing or unknown name becomes ASSET.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Type {
        ASSET,   // bundled in the app's assets
        REMOTE,  // a remote file, which can be cached
        LIVE;    // a live stream

        public boolean isLive() {
            return this == LIVE;
        }

        /** Case-insensitive; an unknown or null name gives ASSET. */
        public static Type fromName(String name) {
            if (name != null) {
                // For example, " remote " becomes REMOTE, while "" or any name matching no
                // constant falls through to ASSET.
                String upper = name.trim().toUpperCase(Locale.US);
                for (Type type : values()) {
                    if (type.name().equals(upper)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * The fields are public and can be changed, so a change to this shared instance shows in every
     * later empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String uri;
    public String description;
    // Tags; null until known.
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so type is set after construction.
        this.type = type != null ? type : Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * Only REMOTE and LIVE give true; an ASSET's uri is a path inside the app's assets.
     */
    public boolean shouldShareUri() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    /** Both null, or equal. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    /** The uri trimmed; null gives "". */
    public static String normalizeUri(String uri) {
        return uri != null ? uri.trim() : "";
    }

    /** One shared empty item (uri ""). */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field counts, tags included, so a copy whose tags were filled in later is not
        // equal to the untagged original.
        return EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        Object[] fields = {title, uri, description, artist, album, year, type};
        // Uses the same fields as equals, starting from 17 with hash = 31 * hash + field hash;
        // null fields add 0. For example, an item with all seven fields null hashes to 17 * 31^7,
        // wrapped to int.
        int hash = 17;
        for (Object field : fields) {
            hash = 31 * hash + (field != null ? field.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public String toString() {
        return "AudioItem[" + type + " " + uri + " \"" + title + "\"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is uri, title, description, type name, artist, album, year. createFromParcel
        // reads in exactly this order, so both must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads match uri, title, description
            // and type as writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.fromName(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
