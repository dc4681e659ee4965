/*
 * Checks Playlist on its own, without a manager: how advance and previous behave at the ends under
 * each repeat mode, what shuffle keeps, and how the comparison methods differ. It also saves a
 * playlist built from real resources and reads it back whole through PlaylistStore, sends one
 * AudioItem through a Parcel, and checks the store's missing-file, empty-file and cancelled
 * states. Most lists come from playlist(id, size), which makes synthetic tracks named tone0.wav,
 * tone1.wav and so on.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each file name also serves as the title and description. Even positions are assets and odd
     * ones are urls, so size 3 gives asset, url, asset.
     */
    static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = i % 2 == 0 ? "asset" : "url";
        }
        return new Playlist.PlaylistExpander(id, "Tones").expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist list = playlist("A/list", 3);
        // A new playlist has no current track, shown as index -1.
        assertEquals(-1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // Under the default repeat mode, previous at the first track stays put and does not wrap.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Finishing the last track with no repeat ends playback: the index goes back to -1 and
        // there is no current item.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK replays the same track when it completes, but a MANUAL advance still moves on,
        // and moving past the end stops at -1.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completing track 2 goes to 0, and previous from 0 goes to 2.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(2));
        // On an empty list, -1 does not count as a current index.
        assertFalse(playlist("A/list", 0).isCurrentIndex(-1));

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, completing the last track still wraps to 0 and keeps all three tracks.
        list.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(3, uris(list).size());
    }

    /**
     * A set compares the tracks without regard to order, which is what the shuffle checks need.
     */
    static Set<String> uris(Playlist list) {
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < list.size(); i++)
            uris.add(list.getUri(i));
        return uris;
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheComparisonsTellVersionsApart() {
        Playlist list = playlist("A/list", 30);
        Playlist copy = playlist("A/list", 30);
        list.setCurrentIndex(7);
        AudioItem current = list.getCurrentItem();
        // The two lists are built the same way, so they match in order and content. isIdenticalTo
        // still tells them apart and holds only for the list compared with itself.
        assertTrue(list.hasSameOrder(copy));
        assertTrue(list.isSameAs(copy));
        assertFalse(list.isIdenticalTo(copy));
        assertTrue(list.isIdenticalTo(list));

        // Shuffle moves the current track to a new index but keeps it current, and both lookups
        // find it at that index.
        list.shuffle();
        assertTrue(AudioItem.areSame(current, list.getCurrentItem()));
        assertEquals(uris(copy), uris(list));
        assertEquals(list.getCurrentIndex(), list.indexOf(current));
        assertEquals(list.getCurrentIndex(), list.indexOfUri(current.uri));
        assertFalse(list.hasSameOrder(copy));
        assertTrue(list.isSameAs(copy));
        // A different id makes the lists differ even when every track is the same.
        assertFalse(list.isSameAs(playlist("B/list", 30)));
        assertFalse(copy.hasSameOrder(playlist("B/list", 30)));
        // Two empty items never count as the same, so the empty item is also never found in a
        // list.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
    }

    @Test
    public void aSavedPlaylistReadsBackWholeAndAnItemSurvivesAParcel() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The fields are set directly before addTracks reads the screen's arrays by resource id.
        expander.path = "Audio297827/playlist_779773_710560_297827";
        expander.ownerClassName = "Audio297827";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.author = "Someone";
        expander.website = "http://localhost/";
        Playlist list = expander.addTracks(app, R.array.Audio297827_track_files, R.array.Audio297827_track_titles,
                R.array.Audio297827_track_descriptions, R.array.Audio297827_track_types).build();
        list.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(list).save(app, "list.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "list.json");
        // The store stamps the file at save time, so the timestamp falls between the two clock
        // readings.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        Playlist read = store.getPlaylist(app);
        assertTrue(read.hasSameOrder(list));
        // folder is the part of the path before the slash, Audio297827 here.
        assertEquals("Audio297827", read.folder);
        assertEquals("Audio297827", read.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals("Someone", read.author);
        assertEquals("http://localhost/", read.website);
        assertNull(read.imageUrl);
        // In this screen's arrays the third track is a live stream: it can be shared but not
        // downloaded, while the first track cannot be shared.
        AudioItem stream = read.getItem(2);
        assertTrue(stream.type.isLiveStream());
        assertTrue(stream.hasShareableUri());
        assertFalse(stream.isDownloadable());
        assertEquals(list.getItem(0).description, read.getItem(0).description);
        assertFalse(read.getItem(0).hasShareableUri());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stream, 0);
        // Writing leaves the position at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        AudioItem unparcelled = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(unparcelled.isSameAs(stream));
        assertEquals(stream.title, unparcelled.title);
        assertEquals(AudioItem.TrackType.STREAM, unparcelled.type);
        parcel.recycle();
    }

    @Test
    public void theStoreReportsMissingAndEmptyFilesAndStaysCancelled() throws Exception {
        try {
            // A missing file throws FileNotFoundException. An empty one, below, marks the store as
            // failed without throwing.
            new Playlist.PlaylistStore().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        app.openFileOutput("empty.json", 0).close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "empty.json");
        assertTrue(store.hasFailed());
        assertNull(store.getPlaylist(app));

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore(playlist("A/list", 2));
        // A store set to CANCELLED refuses to save and throws InterruptedIOException before any
        // file is created. A later load does not clear the cancelled state.
        cancelled.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        try {
            cancelled.save(app, "cancelled.json");
            fail();
        } catch (InterruptedIOException expected) {
        }
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
        cancelled.load(app, "empty.json");
        assertTrue(cancelled.isCancelled());

        // Audio297829 is the screen with a podcast feed, so its arrays count as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio297829_track_types, R.array.Audio297829_track_files));
    }
}
