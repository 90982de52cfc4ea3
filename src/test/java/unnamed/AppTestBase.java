/*
 * Base for Robolectric tests. resetApp, run before each test, rebuilds the state that statics
 * carry from test to test, points the app at a backend process launched once per JVM, and fixes
 * media timing; stopPlayer runs after each test. The helpers let a test store a book from the
 * backend's data file, sign in, record player events, start the player service, and move the main
 * looper and clock forward.
 */
package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.briteTec.fragments.FragmentMainAudioBook;
import com.briteTec.manager.AudioPlayerService;
import com.fragmentactivity.MainActivity;
import com.helpers.ConfigClass;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What every test starts from: a fresh app with the player's shared state cleared, the backend
 * stand-in running, and a media device on which every source lasts PART_MS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Duration in milliseconds that every media source reports.
     */
    protected static final int PART_MS = 10000;
    protected Context context;

    @Before
    public void resetApp() throws Exception {
        context = App.applicationContext;
        // Clears the instance field of each singleton, so no object from an earlier test is
        // reused.
        for (Class<?> type : new Class<?>[]{BookPlayDao.class, RecentPlayDao.class, DownloadQueueDao.class, AudioPlayer.class}) {
            field(type, "instance").set(null, null);
        }
        ((SparseArray<?>) field(PlaybackNotifier.class, "listeners").get(PlaybackNotifier.getInstance())).clear();
        field(AudioPlayerService.class, "ignoreFocusChange").set(null, false);
        AudioPlayerService.running = false;
        BookPathUtil.current = null;
        BookPathUtil.queue = new ArrayList<>();
        AudioPlayer.autoAdvance = false;
        FragmentMainAudioBook.playerState = FragmentMainAudioBook.FragmentState.none;
        MainActivity.bookStatusLoaded = false;
        // Both addresses are set because IMAGE_BASE_URL is computed only once, when ConfigClass
        // loads.
        ConfigClass.BASE_URL = backend();
        ConfigClass.IMAGE_BASE_URL = ConfigClass.BASE_URL + "images/";
        // Every source reports a PART_MS duration and a 100 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PART_MS, 100));
    }

    @After
    public void stopPlayer() {
        // Releases the player after each test so no playback carries over into the next one.
        AudioPlayer.getInstance().releasePlayer(false, false);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The stand-in's address, started once per test run on a free port. */
    private static String backend() throws Exception {
        // The system property caches the address for the whole JVM, so only the first call starts
        // a process.
        String url = System.getProperty("test.backend");
        if (url == null) {
            int port;
            // Binding port 0 lets the system pick a free port, which is released again before the
            // process takes it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs the backend's single Java source file with the current JVM's java launcher.
            // Paths are relative to the working directory, and the output goes to
            // target/backend.log.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java",
                    String.valueOf(port), "stubs/data.json").redirectErrorStream(true)
                    .redirectOutput(new File("target/backend.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Tries to connect every 100 ms; after 30 seconds the last connection error is
            // rethrown.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                try (Socket socket = new Socket("localhost", port)) {
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                }
            }
            url = "http://localhost:" + port + "/";
            System.setProperty("test.backend", url);
        }
        return url;
    }

    /** The stand-in's book at that place in its data. */
    protected static JSONObject book(int index) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"))
                .getJSONArray("books").getJSONObject(index);
    }

    /** Stores the stand-in's book as the catalog screen would, and returns its parts. */
    protected List<BookTrack> storeBook(int index) throws Exception {
        JSONObject book = book(index);
        JSONArray files = book.getJSONArray("files");
        List<BookTrack> parts = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            BookTrack part = new BookTrack(book, files.getJSONObject(i));
            part.setImagePath(book.getString("image"));
            BookPlayDao.getInstance(context).insert(part, i);
            parts.add(part);
        }
        return parts;
    }

    protected void signIn(String session) {
        // commit writes synchronously, and mode 0 is MODE_PRIVATE, matching what ConfigClass
        // reads.
        context.getSharedPreferences(ConfigClass.PREFS, 0).edit().putString("session", session).commit();
    }

    /** The events sent from now on, of the kinds given. */
    protected static List<Integer> record(int... events) {
        // Synchronized because events may be sent from threads other than the test's. The list is
        // live and keeps filling until resetApp clears the listeners.
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
        PlaybackNotifier.PlaybackListener listener = new PlaybackNotifier.PlaybackListener() {
            @Override
            public void onEvent(int event, BookTrack item) {
                seen.add(event);
            }

            @Override
            public void onTrackUpdated(BookTrack item) {
            }
        };
        for (int event : events) {
            PlaybackNotifier.getInstance().addListener(listener, event);
        }
        return seen;
    }

    /** Creates and starts the service that the app last asked for, as the phone would. */
    protected AudioPlayerService startService() {
        // The service is taken through create and one start command with start id 1.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        return Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1).get();
    }

    /** Lets the main looper and the clock run for ms milliseconds. */
    protected static void run(long ms) throws InterruptedException {
        // Moves in steps of 50 ms: run(120) steps at 0, 50 and 100, so the clock moves 150 ms. The
        // short real sleep gives background threads, such as request threads, time to finish.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
    }

    /** Lets the main looper and the clock run until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one already true returns at once. Each
        // step moves the clock 10 ms and waits 10 ms of real time, and the ten-second limit is
        // real time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The listening reports that the stand-in has received. */
    protected static JSONArray receivedStats() throws Exception {
        // Asks the backend at the same path with no body, which goes out as GET, and reads
        // output.stats.
        return new JSONObject(ApiRequest.post(ConfigClass.BASE_URL + "user/listen/stats", null))
                .getJSONObject("output").getJSONArray("stats");
    }
}
