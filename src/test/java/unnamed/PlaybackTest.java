/*
 * Exercises the AudioPlayer singleton under Robolectric against book "42": the source each part
 * plays from, seeking, pause and resume, speed, walking the queue, completion, errors, and the
 * progress that is stored and sent as stats. Tests share state through BookPathUtil's static queue
 * and current track. start fills the queue once per test by storing book 0 and loading its track
 * list, then plays the chosen index. The two nested shadows stand in for device MediaPlayer
 * behaviour that Robolectric's shadow lacks. Stats reports are matched by a session name that is
 * unique to each test.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static unnamed.PlaybackNotifier.*;

import android.app.Application;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import com.helpers.ConfigClass;
import com.model.HoldBook;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppTestBase {

    AudioPlayer player;

    @Before
    public void init() {
        player = AudioPlayer.getInstance();
    }

    /** Stores book 42 and plays its part at index i until it sounds. */
    BookTrack start(int i) throws Exception {
        // The queue is filled only when it is empty. A test that has already loaded book 42 (such
        // as nextAndPreviousWalkTheQueue) therefore replays from the same queue instead of storing
        // the book a second time.
        if (BookPathUtil.queue.isEmpty()) {
            storeBook(0);
            BookPathUtil.loadTrack(context, "42");
        }
        // Returns the track BookPathUtil holds as current once playback has begun. Tests pass that
        // object on to pause, resume and setSpeed.
        player.play(BookPathUtil.queue.get(i), TRACK_CHANGED);
        waitFor(player::isPlaying);
        return BookPathUtil.current;
    }

    void assertSource(String source) {
        // Both sides go through toDataSource, so a plain path or URL string compares equal to the
        // DataSource the shadow recorded.
        assertEquals(toDataSource(source), shadowOf(player.mediaPlayer).getDataSource());
    }

    String downloaded(String fileId) throws IOException {
        // Creates an empty file at the path BookPathUtil gives for this part of book 42. The tests
        // rely on the file merely existing for the part to play from disk.
        File file = new File(BookPathUtil.getPartPath("42", fileId));
        // The parent directories must exist first, because createNewFile throws IOException when
        // they are missing.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    int position() {
        // Runs whatever is queued on the main looper before reading, so seeks already requested
        // are reflected in the position.
        shadowOf(Looper.getMainLooper()).idle();
        return player.mediaPlayer.getCurrentPosition();
    }

    void longParts() {
        // Every source reports 600000 ms and is ready after 100 ms. The seek numbers depend on
        // this length: 0.5 × 600000 = 300000.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(600000, 100));
    }

    String newSession() {
        // nanoTime keeps each session name distinct, so report only matches stats sent by the
        // calling test.
        String session = "playback-" + System.nanoTime();
        signIn(session);
        return session;
    }

    JSONObject report(String session) throws Exception {
        // A one-element array lets the lambda hand back its result, since captured locals must be
        // effectively final.
        JSONObject[] found = {null};
        waitFor(() -> {
            try {
                JSONArray stats = receivedStats();
                for (int i = 0; i < stats.length(); i++) {
                    if (session.equals(stats.getJSONObject(i).getString("session"))) {
                        // The loop keeps scanning, so when several entries carry the session, the
                        // last one wins.
                        found[0] = stats.getJSONObject(i);
                    }
                }
            } catch (Exception ignored) {
            }
            // Read or parse errors are swallowed above and count as not found yet, so the wait
            // simply tries again.
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void downloadedPartPlaysFromItsFile() throws Exception {
        // The file exists before start, so part 1 plays from disk without a LOADING event.
        String path = downloaded("1");
        List<Integer> events = record(LOADING, PLAYING);
        start(0);
        assertEquals(List.of(PLAYING), events);
        assertSource(path);
    }

    @Test
    public void streamedPartPlaysTheUrlTheBackendGives() throws Exception {
        List<Integer> events = record(LOADING, PLAYING);
        start(1);
        assertEquals(List.of(LOADING, PLAYING), events);
        // The expected streaming URL is BASE_URL + "stream/" + book id + "/" + file id + ".mp3".
        assertSource(ConfigClass.BASE_URL + "stream/42/2.mp3");
    }

    @Test
    public void controlsActOnThePlayingTrack() throws Exception {
        longParts();
        BookTrack track = start(0);
        assertTrue(player.seekToFraction(0.5f));
        assertEquals(300000, position());
        // Each skip is 15 s: 300000 becomes 315000, and seekBackward brings it back to 300000.
        player.seekForward();
        assertEquals(315000, position());
        player.seekBackward();
        assertEquals(300000, position());
        // Recording begins only after the seeks, so events from start and seeking are not counted.
        List<Integer> events = record(PAUSED, PLAYING, PROGRESS);
        assertTrue(player.pause(track));
        assertFalse(player.isPlaying());
        assertTrue(player.resume(track));
        assertTrue(player.isPlaying());
        // PROGRESS has not arrived yet at this point; it shows up only after run lets a second
        // pass.
        assertEquals(List.of(PAUSED, PLAYING), events);
        run(1000);
        assertTrue(events.contains(PROGRESS));
        // Position holds the fraction of the part and seconds holds the time played, so 0.5 of 600
        // s means at least 300.
        assertEquals(0.5, track.getPosition(), 0.01);
        assertTrue(track.getSeconds() >= 300);
    }

    /** The device's speed control, which Robolectric's media player lacks. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        /**
         * Starts as default params. The setter replaces the object, so the test reads back exactly
         * what the player last set.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    @Test
    @Config(shadows = SpeedShadow.class)
    public void speedSteps() throws Exception {
        BookTrack track = start(0);
        // The second argument is not the factor itself: step 2 gives 1.4 and step 7 gives 1.0.
        player.setSpeed(track, 2);
        assertEquals(1.4f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0);
        player.setSpeed(track, 7);
        assertEquals(1.0f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0);
    }

    @Test
    public void nextAndPreviousWalkTheQueue() throws Exception {
        storeBook(0);
        BookPathUtil.loadTrack(context, "42");
        // With nothing playing yet, playNext starts the part with file id 2.
        player.playNext();
        waitFor(() -> player.isPlaying() && player.getCurrentItem().getFileId().equals("2"));
        // Back to the first part. The queue is already loaded, so start does not store the book
        // again.
        start(0);
        player.playNext();
        waitFor(() -> player.isPlaying() && player.getCurrentItem().getFileId().equals("2"));
        // No file was created in this test, so both parts stream.
        assertSource(ConfigClass.BASE_URL + "stream/42/2.mp3");
        player.playPrevious();
        waitFor(() -> player.isPlaying() && player.getCurrentItem().getFileId().equals("1"));
        assertSource(ConfigClass.BASE_URL + "stream/42/1.mp3");
    }

    @Test
    public void completionMovesOnAndTheLastPartFinishesTheBook() throws Exception {
        Application app = (Application) context;
        start(1);
        // Letting the part run for PART_MS makes it complete, and playback moves on to file 3.
        run(PART_MS);
        waitFor(() -> player.isPlaying() && player.getCurrentItem().getFileId().equals("3"));
        assertFalse(HoldBook.get(context, "42").finished);
        // No service stop is requested while the book still has parts left.
        assertNull(shadowOf(app).getNextStoppedService());
        run(PART_MS);
        // Completing the last part marks the book finished, stops playback and requests a service
        // stop.
        waitFor(() -> HoldBook.get(context, "42").finished);
        assertFalse(player.isPlaying());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void selectedFilePlaysFromItsUrl() throws Exception {
        String url = ConfigClass.BASE_URL + "stream/sample.mp3";
        BookTrack file = new BookTrack();
        file.setFileUrl(url);
        // A selected file raises its own FILE_PLAYING and FILE_COMPLETED events rather than the
        // book's events.
        List<Integer> events = record(FILE_PLAYING, FILE_COMPLETED);
        player.playSelected(file);
        waitFor(player::isPlaying);
        assertSource(url);
        run(PART_MS);
        assertEquals(List.of(FILE_PLAYING, FILE_COMPLETED), events);
    }

    @Test
    public void progressIsStoredAndReported() throws Exception {
        longParts();
        String session = newSession();
        start(1);
        player.seekToFraction(0.5f);
        run(1000);
        player.stopPlayback(context, false, true);
        // Index 1 is the row for file id 2, the part that was played.
        BookTrack stored = BookPlayDao.getInstance(context).getByBookId("42").get(1);
        assertEquals(0.5, stored.getPosition(), 0.01);
        assertTrue(stored.getSeconds() >= 300);
        BookTrack recent = RecentPlayDao.getInstance(context).getByBookId("42");
        assertEquals("2", recent.getFileId());
        assertEquals(stored.getSeconds(), recent.getSeconds());
        // The saved book position matches the part fraction, 0.5.
        assertEquals(0.5, ConfigClass.getSavedPosition(context, "42"), 0.01);
        JSONObject sent = report(session);
        // listen_id is the book id followed by "|0".
        assertEquals("42|0", sent.getString("listen_id"));
        // (600 s of part 1 + ~300 s of part 2) of 1800 s
        assertEquals(50, Float.parseFloat(sent.getString("end_percent")), 0);
    }

    @Test
    public void configValueComesFromTheBackend() {
        assertEquals("support@localhost", new BookTrack().readConfig(context, "support_email"));
        // An unknown key yields null.
        assertNull(new BookTrack().readConfig(context, "no_such_value"));
    }

    @Test
    public void percentCountsEarlierPartsAndTruncates() throws Exception {
        longParts();
        String session = newSession();
        start(2);
        player.loadProgress(context, "42", "3");
        player.seekToFraction(0.5f);
        run(1000);
        // Releasing the player sends the report here, just as stopPlayback did in the previous
        // test.
        player.releasePlayer(true, true);
        JSONObject sent = report(session);
        // start: 900 of 1800 s; end: (900 + ~300) of 1800 s = 66.7, cut to 66
        assertEquals(50, Float.parseFloat(sent.getString("start_percent")), 0);
        assertEquals(66, Float.parseFloat(sent.getString("end_percent")), 0);
    }

    @Test
    public void queueEndsDoNothing() throws Exception {
        start(0);
        // The same MediaPlayer instance afterwards shows that playPrevious on the first part
        // neither replaced nor stopped playback.
        Object first = player.mediaPlayer;
        player.playPrevious();
        run(500);
        assertSame(first, player.mediaPlayer);
        assertTrue(player.isPlaying());
        // Jumps to the last part. playNext there keeps the same player and file 3.
        start(2);
        Object last = player.mediaPlayer;
        player.playNext();
        run(500);
        assertSame(last, player.mediaPlayer);
        assertEquals("3", player.getCurrentItem().getFileId());
    }

    /** The device's stop, which throws in the error state. */
    @Implements(MediaPlayer.class)
    public static class ErrorStateShadow extends ShadowMediaPlayer {
        @Implementation
        protected void _stop() {
            // Stop in the ERROR state throws here, so the last scenario of errorsAreSent passes
            // only if the player is released without failing on it.
            if (getState() == State.ERROR) {
                throw new IllegalStateException();
            }
            super._stop();
        }
    }

    @Test
    @Config(shadows = ErrorStateShadow.class)
    public void errorsAreSent() throws Exception {
        List<Integer> events = record(ERROR);
        // Nothing is expected to listen on port 1, so streaming the first part fails with ERROR.
        ConfigClass.BASE_URL = "http://localhost:1/";
        storeBook(0);
        player.play(BookPathUtil.loadTrack(context, "42"), TRACK_CHANGED);
        waitFor(() -> events.contains(ERROR));
        // A part whose file the device cannot open
        ShadowMediaPlayer.addException(toDataSource(downloaded("2")), new IOException());
        player.play(BookPathUtil.queue.get(1), TRACK_CHANGED);
        // Both ERRORs are recorded by the time play returns, and the player has already been
        // released.
        assertEquals(List.of(ERROR, ERROR), events);
        assertNull(player.mediaPlayer);
        // A part that fails before it is ready, then is closed
        downloaded("3");
        player.play(BookPathUtil.queue.get(2), TRACK_CHANGED);
        // The error fires before preparation finishes. The test then expects stopPlayback to leave
        // no player, even with this shadow.
        shadowOf(player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.stopPlayback(context, false, true);
        assertNull(player.mediaPlayer);
    }

    @Test
    public void urlForAPartLeftBehindIsDropped() throws Exception {
        String path = downloaded("2");
        List<Integer> events = record(PLAYING);
        storeBook(0);
        BookPathUtil.loadTrack(context, "42");
        player.play(BookPathUtil.queue.get(0), TRACK_CHANGED);
        // Part 2 is chosen before part 1's stream is ready. Only one PLAYING event arrives, and
        // its source is part 2's local file, so the earlier stream is dropped.
        player.play(BookPathUtil.queue.get(1), TRACK_CHANGED);
        run(2000);
        assertEquals(List.of(PLAYING), events);
        assertSource(path);
    }
}
