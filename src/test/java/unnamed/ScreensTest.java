/*
 * Drives MainActivity under Robolectric to check which fragment and panel state appear when a book
 * is opened. It also checks how the screens react to the AudioPlayer singleton and to the book
 * status answer from the backend. launch builds the activity with a book id extra and lets time
 * run; shown and main read the two fragment containers of the latest activity; open hands a stored
 * HoldBook to the main fragment. Dialog buttons are reached through the most recent ShadowDialog.
 * Playback keys join the book id to the file id, so "422" is file 2 of book 42.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.briteTec.fragments.FragmentMainAudioBook;
import com.briteTec.slidinguppanelhelper.SlidingUpPanelLayout.PanelState;
import com.fragmentactivity.MainActivity;
import com.helpers.ConfigClass;
import com.model.HoldBook;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTestBase {
    /**
     * Each launch replaces this controller, so shown, main and ctl.pause always act on the most
     * recently launched activity.
     */
    private ActivityController<MainActivity> ctl;

    private MainActivity launch(String id) throws Exception {
        // setup() takes the activity through create, start and resume. run(300) then lets posted
        // work and playback get going.
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("book_id", id)).setup();
        run(300);
        return ctl.get();
    }

    private Fragment shown() {
        // This container holds the part list or the player screen; audioBookPanel holds the
        // FragmentMainAudioBook.
        return ctl.get().getSupportFragmentManager().findFragmentById(R.id.mainFragmentAudioBook);
    }

    private FragmentMainAudioBook main() {
        return (FragmentMainAudioBook) ctl.get().getSupportFragmentManager().findFragmentById(R.id.audioBookPanel);
    }

    private void open(String id) throws Exception {
        // The HoldBook is read from storage on every call, so status flags set earlier in the test
        // are seen.
        main().openBook(HoldBook.get(context, id));
        run(300);
    }

    private static View button(int id) {
        // Only the latest dialog is searched, so the dialog whose button a test presses must be
        // the one opened last.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static boolean playing(String key) {
        // Playing is not enough on its own; the current item must also carry this playback key.
        return AudioPlayer.getInstance().isPlaying() && AudioPlayer.getInstance().getCurrentItem().getPlaybackKey().equals(key);
    }

    /** Lets a second of real time pass, so that answers still on their way arrive. */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static boolean reported(String session, String listenId) {
        try {
            JSONArray stats = receivedStats();
            for (int i = 0; i < stats.length(); i++) {
                JSONObject s = stats.getJSONObject(i);
                if (s.getString("session").equals(session) && s.getString("listen_id").equals(listenId)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Test
    public void launchPlaysLastPartOrShowsPartList() throws Exception {
        // Stores part index 1 (file 2) as the recent play. Launching book 42 then resumes key 422
        // with the player expanded.
        RecentPlayDao.getInstance(context).save(storeBook(0).get(1), 1);
        MainActivity activity = launch("42");
        waitFor(() -> playing("422"));
        assertTrue(shown() instanceof FragmentPlayer);
        assertEquals(PanelState.EXPANDED, activity.slidingUpPanel.getPanelState());

        // Book 77 is not stored in this test, and it opens on the part list.
        launch("77");
        assertTrue(shown() instanceof FragmentListPlay);
    }

    @Test
    public void reopeningSameBookShowsListThenPlayerAndRestartsWhenIdle() throws Exception {
        storeBook(0);
        launch("42");
        waitFor(() -> playing("421"));
        // Opening the book that is already playing first shows its list and leaves playback alone.
        // A second open switches to the player.
        open("42");
        assertTrue(shown() instanceof FragmentListPlay);
        assertTrue(playing("421"));
        open("42");
        assertTrue(shown() instanceof FragmentPlayer);

        // Once playback is paused, opening the book again starts part 1 playing.
        AudioPlayer.getInstance().pause(AudioPlayer.getInstance().getCurrentItem());
        open("42");
        waitFor(() -> playing("421"));
    }

    @Test
    public void tapAfterAdvanceKeepsPlayingPartThenResumesIt() throws Exception {
        storeBook(0);
        launch("42");
        waitFor(() -> playing("421"));
        // Seeking to 0.95 lets part 1 end soon, so playback moves on to part 2.
        AudioPlayer.getInstance().seekToFraction(0.95f);
        waitFor(() -> playing("422"));
        run(1000);
        // This position is kept to prove the relaunch did not restart part 2.
        int at = AudioPlayer.getInstance().mediaPlayer.getCurrentPosition();
        launch("42");
        assertTrue(shown() instanceof FragmentListPlay);
        assertTrue(playing("422") && AudioPlayer.getInstance().mediaPlayer.getCurrentPosition() > at);

        // After a pause, relaunching book 42 resumes part 2 rather than going back to part 1.
        AudioPlayer.getInstance().pause(AudioPlayer.getInstance().getCurrentItem());
        launch("42");
        assertTrue(playing("422"));
    }

    @Test
    public void otherBookWhilePlayingAsksFirst() throws Exception {
        signIn("screens-swap");
        // Already checked, so no status dialog mixes in.
        HoldBook.setStatusChecked(context, "42", true);
        HoldBook.setStatusChecked(context, "77", true);
        storeBook(0);
        storeBook(1);
        launch("42");
        waitFor(() -> playing("421"));
        // 2.5 s of playback ensures part 421 has at least one stored second to check at the end.
        run(2500);

        open("77");
        // Button one keeps book 42 playing and only shows book 77's part list.
        button(R.id.dialog_button_one).performClick();
        run(300);
        assertEquals("77", ((FragmentListPlay) shown()).holdBook.bookId);
        assertTrue(playing("421"));

        open("77");
        // Button two switches books. Key 775 plays, while book 42's progress goes to the recent,
        // part and position stores and is reported as 42|0.
        button(R.id.dialog_button_two).performClick();
        waitFor(() -> playing("775"));
        assertTrue(shown() instanceof FragmentPlayer);
        assertEquals("421", RecentPlayDao.getInstance(context).getByBookId("42").getPlaybackKey());
        assertTrue(BookPlayDao.getInstance(context).findByUniquePartId("421").getSeconds() >= 1);
        assertTrue(ConfigClass.getSavedPosition(context, "42") > 0);
        waitFor(() -> reported("screens-swap", "42|0"));
    }

    @Test
    public void setPanelExpandedShowsFreshPlayerAndMovesPanel() throws Exception {
        // A null book id launches without opening any book.
        MainActivity activity = launch(null);
        main().setPanelExpanded(true);
        run(300);
        Fragment first = shown();
        assertTrue(first instanceof FragmentPlayer);
        assertEquals(PanelState.EXPANDED, activity.slidingUpPanel.getPanelState());
        main().setPanelExpanded(false);
        run(300);
        // Collapsing replaces the player fragment with a new instance instead of reusing the old
        // one.
        assertNotSame(first, shown());
        assertTrue(shown() instanceof FragmentPlayer);
        assertEquals(PanelState.COLLAPSED, activity.slidingUpPanel.getPanelState());
    }

    @Test
    public void statusFromOtherDeviceMovesToServerPositionOnce() throws Exception {
        storeBook(0);
        launch("42");
        // Signed in only now, so the status answer finds the screen resumed.
        signIn("screens-other");
        open("42");
        // The static flag MainActivity.bookStatusLoaded is what these tests wait on for the status
        // answer to be handled.
        waitFor(() -> MainActivity.bookStatusLoaded);
        assertTrue(HoldBook.get(context, "42").statusChecked);
        // Accepting the other device's position sets part 422 to 90 s and fraction 0.3 and starts
        // it.
        button(R.id.dialog_button_two).performClick();
        BookTrack part = BookPlayDao.getInstance(context).findByUniquePartId("422");
        assertEquals(90, part.getSeconds());
        assertEquals(0.3f, part.getPosition(), 1e-6);
        waitFor(() -> playing("422"));

        // The second open, after a second of real time, leaves the flag false and 422 still
        // playing: the move to the server position happens once.
        open("42");
        settle();
        assertFalse(MainActivity.bookStatusLoaded);
        assertTrue(playing("422"));
    }

    @Test
    public void sameDeviceAlertIsOneButtonNotice() throws Exception {
        signIn("screens-same");
        // Stats for 77|0 are sent under this session before book 77 is opened. The dialog that
        // follows then hides button two.
        ListenStatsSender report = new ListenStatsSender();
        report.setListenId("77|0");
        ListenStatsSender.send(context, report);
        waitFor(() -> reported("screens-same", "77|0"));
        storeBook(1);
        launch("77");
        waitFor(() -> MainActivity.bookStatusLoaded);
        assertEquals(View.GONE, button(R.id.dialog_button_two).getVisibility());
        button(R.id.dialog_button_one).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusFailureKeepsFlagUnsetAndPausedScreenShowsNoDialog() throws Exception {
        String backend = ConfigClass.BASE_URL;
        // Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
        // listening there. The status request therefore fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            ConfigClass.BASE_URL = "http://localhost:" + closed.getLocalPort() + "/";
        }
        launch(null);
        signIn("screens-fail");
        open("42");
        settle();
        assertFalse(MainActivity.bookStatusLoaded);
        // A failed request leaves statusChecked unset, so a later open asks again.
        assertFalse(HoldBook.get(context, "42").statusChecked);

        ConfigClass.BASE_URL = backend;
        // While the activity is paused, the answer still sets the flag, but no dialog is shown.
        ctl.pause();
        open("42");
        waitFor(() -> MainActivity.bookStatusLoaded);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusDefaultsForNullAlertIndexAndPosition() throws Exception {
        // The first file of book 0 gets file id 0, so its part, key 420, is stored with 50 s at
        // fraction 0.5 before the answer arrives.
        JSONObject file = book(0).getJSONArray("files").getJSONObject(0).put("file_id", "0");
        BookTrack part = new BookTrack(book(0), file);
        part.setSeconds(50);
        part.setPosition(0.5f);
        BookPlayDao.getInstance(context).insert(part, 0);
        // A one-element array lets the handler serve a status changed later in the test. A null
        // alert and last_index and an empty position exercise the defaults.
        String[] status = {"{\"book_id\":\"42\",\"same_device\":false,\"alert\":null,\"last_index\":null,\"position\":\"\"}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = ("{\"output\":{\"result\":true,\"BookStatus\":" + status[0] + "}}").getBytes();
            // The content length is the byte count of the body that follows.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            ConfigClass.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            launch(null);
            signIn("screens-defaults");
            open("42");
            waitFor(() -> MainActivity.bookStatusLoaded);
            assertEquals(View.GONE, button(R.id.dialog_message).getVisibility());
            // With a null last_index and an empty position, accepting resets part 420 to 0 s at
            // fraction 0.
            button(R.id.dialog_button_two).performClick();
            part = BookPlayDao.getInstance(context).findByUniquePartId("420");
            assertEquals(0, part.getSeconds());
            assertEquals(0f, part.getPosition(), 0);

            // Clears recorded dialogs, so the null check below sees only what opening book 77
            // produced.
            ShadowDialog.reset();
            status[0] = "{\"book_id\":\"77\",\"same_device\":true,\"alert\":null,\"last_index\":null,\"position\":null}";
            open("77");
            waitFor(() -> MainActivity.bookStatusLoaded);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
