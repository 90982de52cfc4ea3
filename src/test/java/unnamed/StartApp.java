/*
 * Plays the host's side of a full app start under Robolectric and prints what results. It points
 * ConfigClass at a local backend and gives every audio source a fixed length. It then stores the
 * first book from stubs/data.json, writes a session and opens MainActivity on that book. After
 * that it starts the service the activity asked for by hand and prints the shown screen, panel
 * state, current part and notification title.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.briteTec.manager.AudioPlayerService;
import com.fragmentactivity.MainActivity;
import com.helpers.ConfigClass;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test: starts the app under Robolectric, the phone here, against the backend stand-in
 * (stubs/Backend.java, port from -Dbackend.port), doing only the host's part. Run with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port defaults to 8765 when the property is absent, and images are served under
        // images/ of the same base.
        ConfigClass.BASE_URL = "http://localhost:" + System.getProperty("backend.port", "8765") + "/";
        ConfigClass.IMAGE_BASE_URL = ConfigClass.BASE_URL + "images/";
        // The audio device: every source lasts ten minutes and is ready after 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 200));

        // The catalog screen's part: store the stand-in's first book.
        JSONObject book = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"))
                .getJSONArray("books").getJSONObject(0);
        // Each file becomes a part stored at its index and carrying the book's image.
        JSONArray files = book.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            BookTrack part = new BookTrack(book, files.getJSONObject(i));
            part.setImagePath(book.getString("image"));
            BookPlayDao.getInstance(App.applicationContext).insert(part, i);
        }
        // Signed in, as the absent sign-in service would leave it.
        App.applicationContext.getSharedPreferences(ConfigClass.PREFS, 0).edit().putString("session", "device-a").commit();

        // A tap on the player's notification.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(App.applicationContext, MainActivity.class).putExtra("book_id", book.getString("id"))).setup().get();
        // Gives the activity time to begin playback and request the service. Robolectric only
        // records a started service, so it is built here from the recorded intent.
        run(3000);
        Intent started = shadowOf((Application) App.applicationContext).getNextStartedService();
        // Flags 0 and start id 1.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, started).create().startCommand(0, 1).get();
        run(5000);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentAudioBook);
        BookTrack current = AudioPlayer.getInstance().getCurrentItem();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("screen: " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        System.out.println("panel: " + activity.slidingUpPanel.getPanelState());
        System.out.println("part: " + current.getTitle() + " / " + current.getFileTitle()
                + (AudioPlayer.getInstance().isPlaying() ? ", playing at " + current.getSeconds() + " s" : ", not playing"));
        System.out.println("notification: " + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** Lets the main looper and the player's clock run for about ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        // Each step moves the looper's clock 50 ms and sleeps 10 ms of real time, so threads
        // outside the looper also progress. For example, 3000 ms takes 60 steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
