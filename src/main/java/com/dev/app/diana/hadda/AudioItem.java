/*
 * A playlist track held as a Parcelable value: where it plays from (a bundled asset, a URL or a
 * live stream), its text fields, and the equality rule the player uses to find it again in a
 * reloaded playlist. The constructor turns null text into "", and parceling writes the seven
 * fields in one fixed order that CREATOR reads back in the same order.
 */
package com.dev.app.diana.hadda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The screens keep it in bundles and send it in intents (track info,
 * SetRingtoneService), so it is Parcelable. Text fields are never null: an unknown value is "".
 */
public class AudioItem implements Parcelable {

    /**
     * For a bundled asset the file name relative to the playlist's folder (the asset path is
     * folder + "/" + uri); for any other kind the URL.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The item's kind, from its track type. */
    public PlayerType source;

    /**
     * artist, album and year are not parameters; they start empty and are set by assignment, as
     * CREATOR does.
     */
    public AudioItem(String uri, String title, String description, PlayerType source) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.source = source;
    }

    /**
     * An item that stands for "no track": it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", PlayerType.STREAM);
    }

    /**
     * True when both are null, or both are the same track (see matches).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same; one null and one item do not, so a missing current item
            // never matches a playlist row.
            return a == b;
        }
        return a.matches(b);
    }

    public boolean isAsset() {
        return source == PlayerType.ASSET;
    }

    /**
     * True for an item played from a URL: a remote file or a live stream. Only a remote file can
     * be downloaded, so the callers add !source.isLive() for that.
     */
    public boolean isStreamable() {
        return source == PlayerType.STREAM || source == PlayerType.LIVE;
    }

    /**
     * True when the uri is a URL a listener can open, so sharing the track adds it to the text.
     * A bundled asset's file name means nothing outside the app.
     */
    public boolean isShareable() {
        return source != PlayerType.ASSET;
    }

    /**
     * Same track: same kind, uri and title. The player's current item is compared with a
     * playlist's items this way, so a reloaded copy of the playlist still finds it.
     */
    public boolean matches(AudioItem other) {
        // description, artist, album and year are ignored, so changed tags do not lose the current
        // track.
        return other != null
                && source == other.source
                && uri.equals(other.uri)
                && title.equals(other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The kind is written as its enum name and rebuilt with valueOf, so the reading side must
        // know the same constant names.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings go through the constructor in the order they were written;
            // source is passed as null and set last from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
