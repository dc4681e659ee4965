package com.mivorio.dev710560.app779773;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Items are immutable, so activities, services and intents can share
 * them freely.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the R.array.*_track_types arrays.
     */
    public enum TrackType {
        /** A sound file in the playlist's assets folder; the uri is the bare file name. */
        ASSET,
        /** A remote file. */
        URL,
        /** A live SHOUTcast stream. */
        STREAM,
        /** An RSS feed; expanding the playlist replaces it by one URL item per episode. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a track type string such as "asset" or "podcast".
         */
        static TrackType parse(String name) {
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String trackName;
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, null, null, null, null, null);
    }

    AudioItem(String uri, String title, String description, TrackType type, String artist,
            String album, String year, String genre, String trackName) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.trackName = trackName;
    }

    /**
     * Stands in for "no track": its uri is null, so it is never the same as a real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded to the cache. Live streams and feeds cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * True when the uri is a web address worth showing or sharing; an asset name is not.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /**
     * Two items are the same track when they have the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("uri", uri);
        json.putOpt("title", title);
        json.putOpt("description", description);
        json.put("type", type.name());
        json.putOpt("artist", artist);
        json.putOpt("album", album);
        json.putOpt("year", year);
        json.putOpt("genre", genre);
        json.putOpt("trackName", trackName);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        return new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.getString("type")),
                json.optString("artist", null), json.optString("album", null),
                json.optString("year", null), json.optString("genre", null),
                json.optString("trackName", null));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(trackName);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()), source.readString(),
                    source.readString(), source.readString(), source.readString(),
                    source.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
