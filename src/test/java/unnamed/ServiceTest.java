/*
 * Checks AudioPlayerService, which mirrors AudioPlayer in a foreground notification and turns
 * broadcasts, media keys, phone calls and audio focus changes into player calls. playing stores
 * book 42, starts part 1 and only then starts the service; shown renders both notification layouts
 * to read the title and whichever of play or pause is visible. Events are pushed straight through
 * the PlaybackNotifier singleton to see which of them rebuild the notification, independent of
 * what the player itself raises.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PlaybackNotifier.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.briteTec.manager.AudioPlayerService;
import com.helpers.ConfigClass;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ServiceTest extends AppTestBase {

    /** Parts of 60 s, so that seeking 15 s either way stays inside one. */
    @Before
    public void longParts() {
        // Every source lasts 60000 ms and is ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    private static AudioPlayer player() {
        return AudioPlayer.getInstance();
    }

    private AudioPlayerService playing() throws Exception {
        storeBook(0);
        // The service is started only once playback is under way, because a start without a track
        // stops itself (see startWithoutTrackStopsItself).
        player().play(BookPathUtil.loadTrack(context, "42"), TRACK_CHANGED);
        waitFor(() -> player().isPlaying());
        return startService();
    }

    private void waitPlaying(String title) throws Exception {
        waitFor(() -> player().isPlaying() && player().getCurrentItem().getFileTitle().equals(title));
    }

    /** Title and visible play/pause buttons of both views of the service's notification. */
    private String shown(AudioPlayerService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        String s = "";
        for (RemoteViews views : new RemoteViews[]{n.contentView, n.bigContentView}) {
            // apply inflates the RemoteViews into real views so their text and visibility can be
            // read.
            View v = views.apply(context, null);
            // Each layout contributes, for example, "Part 1 pause;", the content view first and
            // the big view second.
            s += ((TextView) v.findViewById(R.id.player_song_name)).getText()
                    + (v.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE ? " pause" : "")
                    + (v.findViewById(R.id.player_play).getVisibility() == View.VISIBLE ? " play" : "") + ";";
        }
        return s;
    }

    private void send(String action) throws Exception {
        // Actions take the form musicplayer.<action>.sampleapp, for example
        // musicplayer.sec.next.sampleapp.
        context.sendBroadcast(new Intent("musicplayer." + action + ".sampleapp"));
        run(300);
    }

    private static void notifyEvent(int event, BookTrack track) {
        // Listeners are called directly, so the service sees events the player never raised.
        PlaybackNotifier.getInstance().notifyListeners(event, track);
    }

    private void call(int state) {
        shadowOf((TelephonyManager) context.getSystemService(TelephonyManager.class)).setCallState(state);
    }

    @Test
    public void notificationShowsCurrentPart() throws Exception {
        AudioPlayerService service = playing();
        // The service posts its notification under id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Part 1 pause;Part 1 pause;", shown(service));
        player().pause(player().getCurrentItem());
        assertEquals("Part 1 play;Part 1 play;", shown(service));
        player().playNext();
        waitPlaying("Part 2");
        assertEquals("Part 2 pause;Part 2 pause;", shown(service));
    }

    @Test
    public void buttonsAndMediaKeyReachPlayer() throws Exception {
        playing();
        send("pause");
        assertTrue(player().isPaused());
        send("play");
        assertTrue(player().isPlaying());
        send("next");
        waitPlaying("Part 2");
        send("previous");
        waitPlaying("Part 1");
        // sec.next moves 15 s ahead and sec.previous 15 s back. The 14000 bound leaves room for
        // the time that passes between them.
        send("sec.next");
        int at = player().mediaPlayer.getCurrentPosition();
        assertTrue(at >= 15000);
        send("sec.previous");
        assertTrue(player().mediaPlayer.getCurrentPosition() < at - 14000);
        // The same PLAY_PAUSE key toggles playback: the first broadcast pauses and the second
        // plays.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        context.sendBroadcast(key);
        run(300);
        assertTrue(player().isPaused());
        context.sendBroadcast(key);
        run(300);
        assertTrue(player().isPlaying());
        send("close");
        assertNull(player().mediaPlayer);
    }

    @Test
    public void callAndPermanentFocusLossPause() throws Exception {
        AudioPlayerService service = playing();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(player().isPaused());
        player().resume(player().getCurrentItem());
        // A transient loss leaves playback running; only a permanent loss pauses it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(player().isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player().isPaused());
    }

    @Test
    public void startWithoutTrackStopsItself() throws Exception {
        assertTrue(shadowOf(startService()).isStoppedBySelf());
    }

    @Test
    public void closeOnceThenDestroyUnregisters() throws Exception {
        AudioPlayerService service = playing();
        Application app = (Application) context;
        send("close");
        assertNull(player().mediaPlayer);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Destroying after close requests no second stop.
        service.onDestroy();
        run(300);
        assertNull("second close ignored", shadowOf(app).getNextStoppedService());

        // After onDestroy, a ringing call no longer pauses and a pause posts no notification.
        player().play(BookPathUtil.loadTrack(context, "42"), TRACK_CHANGED);
        waitPlaying("Part 1");
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(player().isPlaying());
        player().pause(player().getCurrentItem());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void fileChosenWhileBookPlaysOutlivesOldServiceClose() throws Exception {
        AudioPlayerService old = playing();
        BookTrack file = new BookTrack();
        file.setFileUrl(ConfigClass.BASE_URL + "stream/sample.mp3");
        file.setFileTitle("Sample");
        List<Integer> events = record(FILE_PLAYING, FILE_COMPLETED);
        player().playSelected(file);
        // The old service is destroyed after the file was chosen, and the file keeps playing
        // regardless.
        old.onDestroy();
        waitPlaying("Sample");
        while (shadowOf((Application) context).getNextStoppedService() != null) ;
        assertEquals("Sample pause;Sample pause;", shown(startService()));
        // 59.5 s into the 60 s file, one second of run is enough for it to complete. Completion
        // then releases the player and stops the service.
        player().mediaPlayer.seekTo(59500);
        run(1000);
        assertEquals(List.of(FILE_PLAYING, FILE_COMPLETED), events);
        assertNull(player().mediaPlayer);
        assertNotNull(shadowOf((Application) context).getNextStoppedService());
    }

    @Test
    public void trackChangeSeeksToSavedPosition() throws Exception {
        playing();
        // A TRACK_CHANGED with a null track goes first, and the service has to get past it.
        notifyEvent(TRACK_CHANGED, null);
        BookTrack track = player().getCurrentItem();
        track.setPosition(0.5f);
        // Stores fraction 0.5 of a 60 s part, so the next TRACK_CHANGED seeks to 30000 ms. The
        // check allows up to 1 s more.
        BookPathUtil.storeProgress(context, track);
        notifyEvent(TRACK_CHANGED, track);
        run(100);
        int at = player().mediaPlayer.getCurrentPosition();
        assertTrue("at " + at, at >= 30000 && at < 31000);
    }

    @Test
    public void onlyPlaybackEventsRebuildNotification() throws Exception {
        AudioPlayerService service = playing();
        BookTrack track = BookPathUtil.queue.get(2);
        String titles = "";
        for (int event : new int[]{PLAYING, PAUSED, TRACK_SWITCH, TRACK_CHANGED, PROGRESS, LOADING}) {
            track.setFileTitle("e" + event);
            notifyEvent(event, track);
            titles += shown(service).split(" ")[0] + ",";
        }
        // PLAYING, PAUSED, TRACK_SWITCH and TRACK_CHANGED rebuild the title. PROGRESS and LOADING
        // leave the last one, so e11 repeats.
        assertEquals("e1,e2,e10,e11,e11,e11,", titles);
    }

    @Test
    public void ignoredFocusChangeIsOneShot() throws Exception {
        AudioPlayerService service = playing();
        // The flag covers one change only: the first loss is ignored and the second pauses.
        AudioPlayerService.ignoreNextFocusChange();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player().isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player().isPaused());
    }
}
