package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none). The activity, its
 * adapter and the audio service may share one instance, and with it the cursor and playerState.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How a playlist is expanded. AUTOMATIC is the only mode: feeds are fetched when expand is
     * called.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: the user asked for the next track, or the current one finished
     * playing.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** Shuffles every list; checkState starts it afresh. */
    private static Random random = new Random();

    /** The storage key, for example "Audio297827/playlist_779773_710560_297827". */
    public String id;
    public String title;
    /** The assets folder that asset tracks are opened from (folder + "/" + uri). */
    public String folder;
    /** Class name of the activity that built the list. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from the audio service, so the rows can show the playing or paused mark. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Carried through expanding and saving unchanged.
    public String creator, info, annotation, image, description, author;
    public String category, notes, mainUrl, sectionItems, sectionPath, prefs;
    public String sortOrder, groupMode, copyright, imageUrl, album, genre;
    public String artist, artworkUrl, link, artwork, language, properties;
    public String currentTrack, trackPosition, userAgent, authKey, authSecret, accessToken;
    public String baseUrl, licenseUrl, lastModified, source, flags, date;
    public String website;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Returns null for an index outside the list.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track. A finished track plays again under ONE_TRACK; a manual
     * skip moves on. Past the last track the cursor wraps to the first under ALL_TRACKS (after a
     * fresh shuffle in SHUFFLE mode) and otherwise goes to -1, no track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return;
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    Collections.shuffle(items, random);
                next = 0;
            } else
                next = -1;
        }
        currentIndex = next;
    }

    /**
     * Moves the cursor to the previous track. Before the first track it wraps to the last under
     * ALL_TRACKS and otherwise stays on the first.
     */
    public void previous() {
        if (items.isEmpty())
            return;
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
        else
            currentIndex = 0;
    }

    /**
     * Puts the tracks in a random order. The current track stays current at its new index.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * A version of the same playlist: the same id, whatever the tracks and their order.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist with the same tracks in the same order, so shuffling one need not
     * shuffle the other.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other)
            return true;
        if (!isSameAs(other) || items.size() != other.items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Resets the random state that shuffle uses; called before playlists are compared and handed
     * to the service.
     */
    public static void checkState() {
        random = new Random();
    }

    /**
     * A list is expandable when one of its entries is a podcast feed, whose episodes are known
     * only after fetching it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST)
                return true;
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("id", id).putOpt("title", title).putOpt("folder", folder);
        json.putOpt("ownerClassName", ownerClassName);
        json.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.putOpt("creator", creator).putOpt("info", info).putOpt("annotation", annotation);
        json.putOpt("image", image).putOpt("description", description).putOpt("author", author);
        json.putOpt("category", category).putOpt("notes", notes).putOpt("mainUrl", mainUrl);
        json.putOpt("sectionItems", sectionItems).putOpt("sectionPath", sectionPath).putOpt("prefs", prefs);
        json.putOpt("sortOrder", sortOrder).putOpt("groupMode", groupMode).putOpt("copyright", copyright);
        json.putOpt("imageUrl", imageUrl).putOpt("album", album).putOpt("genre", genre);
        json.putOpt("artist", artist).putOpt("artworkUrl", artworkUrl).putOpt("link", link);
        json.putOpt("artwork", artwork).putOpt("language", language).putOpt("properties", properties);
        json.putOpt("currentTrack", currentTrack).putOpt("trackPosition", trackPosition).putOpt("userAgent", userAgent);
        json.putOpt("authKey", authKey).putOpt("authSecret", authSecret).putOpt("accessToken", accessToken);
        json.putOpt("baseUrl", baseUrl).putOpt("licenseUrl", licenseUrl).putOpt("lastModified", lastModified);
        json.putOpt("source", source).putOpt("flags", flags).putOpt("date", date);
        json.putOpt("website", website);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(item.toJson());
        json.put("items", tracks);
        return json;
    }

    /**
     * Returns null when the store is cancelled part way.
     */
    static Playlist fromJson(JSONObject json, PlaylistStore store) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            if (store.isCancelled())
                return null;
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.creator = json.optString("creator", null);
        playlist.info = json.optString("info", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.image = json.optString("image", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.notes = json.optString("notes", null);
        playlist.mainUrl = json.optString("mainUrl", null);
        playlist.sectionItems = json.optString("sectionItems", null);
        playlist.sectionPath = json.optString("sectionPath", null);
        playlist.prefs = json.optString("prefs", null);
        playlist.sortOrder = json.optString("sortOrder", null);
        playlist.groupMode = json.optString("groupMode", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.album = json.optString("album", null);
        playlist.genre = json.optString("genre", null);
        playlist.artist = json.optString("artist", null);
        playlist.artworkUrl = json.optString("artworkUrl", null);
        playlist.link = json.optString("link", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.language = json.optString("language", null);
        playlist.properties = json.optString("properties", null);
        playlist.currentTrack = json.optString("currentTrack", null);
        playlist.trackPosition = json.optString("trackPosition", null);
        playlist.userAgent = json.optString("userAgent", null);
        playlist.authKey = json.optString("authKey", null);
        playlist.authSecret = json.optString("authSecret", null);
        playlist.accessToken = json.optString("accessToken", null);
        playlist.baseUrl = json.optString("baseUrl", null);
        playlist.licenseUrl = json.optString("licenseUrl", null);
        playlist.lastModified = json.optString("lastModified", null);
        playlist.source = json.optString("source", null);
        playlist.flags = json.optString("flags", null);
        playlist.date = json.optString("date", null);
        playlist.website = json.optString("website", null);
        return playlist;
    }

    /**
     * Saves a playlist to, and reads one from, an app-private file. The file holds a header line
     * with the save time, then the playlist as JSON. Reading is split in two, so the caller can
     * check the age after load and read the rest with getPlaylist only for a fresh file.
     */
    public static class PlaylistStore {

        public enum LoaderState {
            PENDING, READING, WRITING, FINISHED, FAILED, CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistStore, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, LoaderState.class, "state");

        /**
         * Other threads may set CANCELLED at any time. The store itself changes the state only by
         * compare-and-set, so a CANCELLED is never overwritten.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file read by load, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private String filename;

        /** A store for loading. */
        PlaylistStore() {
        }

        /** A store for saving the playlist. */
        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        private boolean moveState(LoaderState from, LoaderState to) {
            return STATE.compareAndSet(this, from, to);
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return isReading() || isWriting();
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when the file has no usable header, for example an empty file.
         */
        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Writes the playlist and the current time to the file.
         *
         * @throws InterruptedIOException when cancelled before the file is written
         */
        void save(Context context, String filename) throws IOException {
            if (!moveState(LoaderState.PENDING, LoaderState.WRITING))
                throw new InterruptedIOException("Saving cancelled");
            String header;
            String body;
            try {
                header = new JSONObject().put("timestamp", System.currentTimeMillis()).toString();
                body = playlist.toJson().toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled())
                throw new InterruptedIOException("Saving cancelled");
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write((header + "\n" + body).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            moveState(LoaderState.WRITING, LoaderState.FINISHED);
        }

        /**
         * Reads the header of the file: sets timestamp, or the FAILED state for a file without a
         * header.
         *
         * @throws FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            if (!moveState(LoaderState.PENDING, LoaderState.READING))
                return;
            this.filename = filename;
            BufferedReader reader = open(context);
            try {
                String header = reader.readLine();
                JSONObject json = header != null ? new JSONObject(header) : null;
                if (json == null || !json.has("timestamp")) {
                    moveState(LoaderState.READING, LoaderState.FAILED);
                    return;
                }
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                moveState(LoaderState.READING, LoaderState.FAILED);
                return;
            } finally {
                reader.close();
            }
            moveState(LoaderState.READING, LoaderState.FINISHED);
        }

        /**
         * Reads the playlist from the file that load read the header of. Returns null when
         * cancelled.
         */
        Playlist getPlaylist(Context context) throws IOException {
            if (!moveState(LoaderState.FINISHED, LoaderState.READING))
                return null;
            BufferedReader reader = open(context);
            Playlist result;
            try {
                reader.readLine();
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && !isCancelled())
                    body.append(line);
                result = isCancelled() ? null : Playlist.fromJson(new JSONObject(body.toString()), this);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                reader.close();
            }
            moveState(LoaderState.READING, LoaderState.FINISHED);
            return result;
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen: files, titles, descriptions and
     * track types. Activities use addTracks with resource arrays; the playlist managers use expand,
     * which also fetches podcast feeds on their worker thread and can be cancelled from another
     * thread.
     */
    public static class PlaylistExpander {

        /** The storage key, which becomes the playlist's id. */
        String path;
        String title;
        String ownerClassName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        // Copied to the built playlist.
        public String creator, info, annotation, image, description, author;
        public String category, notes, mainUrl, sectionItems, sectionPath, prefs;
        public String sortOrder, groupMode, copyright, imageUrl, album, genre;
        public String artist, artworkUrl, link, artwork, language, properties;
        public String currentTrack, trackPosition, userAgent, authKey, authSecret, accessToken;
        public String baseUrl, licenseUrl, lastModified, source, flags, date;
        public String website;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * An expander for an activity, which fills it with addTracks.
         */
        PlaylistExpander(Context context) {
        }

        /**
         * An expander for a new version of the playlist with this id and title.
         */
        PlaylistExpander(String path, String title) {
            this.path = path;
            this.title = title;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }

        /**
         * Adds one item per entry of the four string-array resources. Feeds are not fetched.
         */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            return this;
        }

        /**
         * Adds one item per entry, and for a podcast entry one URL item per episode of its feed.
         * Stops early when cancelled. A feed that cannot be read fails the expansion, and build
         * then returns null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                        break;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                        break;
                    }
                } else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            finished = true;
            return this;
        }

        /**
         * Adds one item per feed item that has an enclosure, with the channel title as album.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String channelTitle = null;
                String title = null;
                String description = null;
                String enclosureUrl = null;
                boolean inItem = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            inItem = true;
                            title = description = enclosureUrl = null;
                        } else if ("title".equals(name)) {
                            String text = parser.nextText();
                            if (inItem)
                                title = text;
                            else if (channelTitle == null)
                                channelTitle = text;
                        } else if (inItem && "description".equals(name))
                            description = parser.nextText();
                        else if (inItem && "enclosure".equals(name))
                            enclosureUrl = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosureUrl != null)
                            items.add(new AudioItem(enclosureUrl, title, description, AudioItem.TrackType.URL,
                                    null, channelTitle, null, null, null));
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns the playlist, with no current track, or null when expanding failed.
         */
        Playlist build() {
            if (failed)
                return null;
            Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items));
            int slash = path != null ? path.indexOf('/') : -1;
            playlist.folder = slash >= 0 ? path.substring(0, slash) : null;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.notes = notes;
            playlist.mainUrl = mainUrl;
            playlist.sectionItems = sectionItems;
            playlist.sectionPath = sectionPath;
            playlist.prefs = prefs;
            playlist.sortOrder = sortOrder;
            playlist.groupMode = groupMode;
            playlist.copyright = copyright;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.link = link;
            playlist.artwork = artwork;
            playlist.language = language;
            playlist.properties = properties;
            playlist.currentTrack = currentTrack;
            playlist.trackPosition = trackPosition;
            playlist.userAgent = userAgent;
            playlist.authKey = authKey;
            playlist.authSecret = authSecret;
            playlist.accessToken = accessToken;
            playlist.baseUrl = baseUrl;
            playlist.licenseUrl = licenseUrl;
            playlist.lastModified = lastModified;
            playlist.source = source;
            playlist.flags = flags;
            playlist.date = date;
            playlist.website = website;
            return playlist;
        }
    }
}
