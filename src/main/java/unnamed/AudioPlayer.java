/*
 * Keeps one shared player that plays the parts of an audiobook one after another through a single
 * MediaPlayer. The shared state lives in BookPathUtil.current, the item playing now, and
 * BookPathUtil.queue, the parts in order. play either resumes a paused player for the same
 * playback key, or it releases the old player, makes the book current and prepares a new
 * MediaPlayer. The source is the downloaded file or a stream URL fetched from the download API.
 * Once the player is prepared, startTimer polls the position and PlaybackNotifier carries the
 * events; on completion the part is saved and advanceQueue moves on. stopPlayback and
 * releasePlayer free the player, stop the timer and can stop AudioPlayerService, after which
 * reportProgress and sendListenStats send listening statistics.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.briteTec.manager.AudioPlayerService;
import com.fragmentactivity.MainActivity;
import com.helpers.ConfigClass;
import com.model.HoldBook;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class registers as both a sensor listener and a PlaybackNotifier listener, but all four
 * callbacks below have empty bodies, so events that reach it change no state.
 */
public class AudioPlayer implements SensorEventListener, PlaybackNotifier.PlaybackListener {

    public static int sessionCount = 0;
    /**
     * When set, the next advanceQueue call only moves current to the next part and releases the
     * player, without starting it, and then clears the flag.
     */
    public static boolean autoAdvance = false;
    /**
     * The field is volatile so that the double-checked locking in getInstance hands other threads
     * a fully built object.
     */
    private static volatile AudioPlayer instance = null;
    public int playState = -1;
    public MediaPlayer mediaPlayer = null;
    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean sensorActive;
    private PowerManager.WakeLock wakeLock;
    private AudioTrack audioTrack = null;
    /**
     * bytesRead and totalBytes feed the timer's position and progress only when mediaPlayer is
     * null and an audioTrack is set.
     */
    private long bytesRead;
    private long totalBytes;
    private int retryCount = 0;
    private Timer progressTimer = null;
    /**
     * This counts the timer ticks to ignore before progress is published again; each ignored tick
     * lowers it by one.
     */
    private int skipTicks = 0;
    /**
     * Book-wide listened percentage computed by loadProgress; sendListenStats sends it as the
     * start percent.
     */
    private float progressPercent = 0f;
    /**
     * Time stamped by loadProgress; sendListenStats sends it as the start time.
     */
    private long lastStatsTime = 0;
    private final Object playbackLock = new Object();
    private final Object audioTrackLock = new Object();
    private final Object timerLock = new Object();
    private final Object tickLock = new Object();
    /**
     * Last position in ms that the timer published. Ticks whose MediaPlayer position is not beyond
     * it are dropped, and seeks set it to their target so later ticks are compared against the new
     * spot.
     */
    private int lastPositionMs = 0;
    /**
     * While true, unregisterSensor returns at once and leaves the sensor listener and the wake
     * lock as they are.
     */
    private boolean keepLocks;

    /**
     * Double-checked locking: once the instance exists, the read outside the lock avoids locking
     * at all. The second read inside the lock stops two threads that both saw null from each
     * building a player.
     */
    public static AudioPlayer getInstance() {
        AudioPlayer local = instance;
        if (local == null) {
            synchronized (AudioPlayer.class) {
                local = instance;
                if (local == null) {
                    local = new AudioPlayer();
                    instance = local;
                }
            }
        }
        return local;
    }

    public BookTrack getCurrentItem() {
        return BookPathUtil.current;
    }

    /**
     * A current item is also required, so a player that is running with no current item reports
     * that it is not playing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && BookPathUtil.current != null && mediaPlayer.isPlaying();
    }

    /**
     * True only while the item matches current by playback key and the player is not paused, so
     * the current item while paused returns false.
     */
    public boolean isCurrentItem(BookTrack item) {
        return mediaPlayer != null && getCurrentItem() != null &&
                item.getPlaybackKey().equals(getCurrentItem().getPlaybackKey()) && !isPaused();
    }

    /**
     * Any existing player that is not playing counts as paused, including one still preparing or
     * one that has completed; with no player at all this is false.
     */
    public boolean isPaused() {
        return mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    public void playNext() {
        advanceQueue(false);
    }

    /**
     * Jumps 15 s ahead without clamping to the duration. lastPositionMs is left as it is because a
     * forward position already passes the timer's greater-than check.
     */
    public void seekForward() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 15000);
        }
    }

    public void seekBackward() {
        if (mediaPlayer == null) {
            return;
        }
        // The target is clamped at 0: from 9000 ms the target of -6000 becomes 0.
        int target = mediaPlayer.getCurrentPosition() - 15000;
        if (target < 0) {
            target = 0;
        }
        mediaPlayer.seekTo(target);
        // Lowering lastPositionMs matters. Without it, the timer would drop every tick until
        // playback passed the old position again, because it only publishes positions greater than
        // this value.
        lastPositionMs = target;
    }

    /**
     * Saves the current part, rewinds it in memory and plays the entry one index lower with
     * TRACK_SWITCH. On the first part, or with no current item (indexOf then returns 0), nothing
     * is played.
     */
    public void playPrevious() {
        ArrayList<BookTrack> queue = BookPathUtil.queue;
        BookTrack currentBook = BookPathUtil.current;
        saveItem(App.applicationContext, currentBook);

        if (indexOf(getCurrentItem()) > 0) {
            // The rewind happens after the save above, so it changes only the in-memory object and
            // not what was just stored.
            BookPathUtil.current.setPosition(0f);
            BookPathUtil.current.setSeconds(0);
            play(queue.get(indexOf(getCurrentItem()) - 1), PlaybackNotifier.TRACK_SWITCH);
        }
    }

    /**
     * Uses the item's own stored index rather than searching the queue, so the queue.get calls
     * that use it rely on entry i having getIndex() equal to i; null maps to 0.
     */
    private int indexOf(BookTrack item) {
        return item == null ? 0 : item.getIndex();
    }

    /**
     * Saves the current part; then, if a later entry exists, rewinds the current part and either
     * plays the next entry or, with autoAdvance set, only makes it current and releases the
     * player.
     */
    private void advanceQueue(boolean keepState) {
        ArrayList<BookTrack> queue = BookPathUtil.queue;
        BookTrack currentBook = BookPathUtil.current;
        saveItem(App.applicationContext, currentBook);

        // Example: with 3 entries and current at index 1, 3 > 2 holds and index 2 is next; at
        // index 2, 3 > 3 fails and nothing happens.
        if (queue.size() > indexOf(getCurrentItem()) + 1) {
            if (currentBook != null) {
                BookPathUtil.current.setPosition(0f);
                BookPathUtil.current.setSeconds(0);
            }
            if (autoAdvance) {
                saveItem(App.applicationContext, queue.get(indexOf(getCurrentItem()) + 1));
                // The right side is evaluated before current is reassigned, so this line and the
                // save above both pick the same entry, index + 1.
                BookPathUtil.current = queue.get(indexOf(getCurrentItem()) + 1);
                // releasePlayer reads getCurrentItem() itself, so stopping the service here
                // updates, stores and reports progress for the part just made current, not for the
                // one that ended.
                releasePlayer(true, true);
                autoAdvance = false;
            } else {
                play(queue.get(indexOf(getCurrentItem()) + 1), PlaybackNotifier.TRACK_SWITCH);
            }
        }
    }

    /**
     * Acts only when the item matches current by playback key. Otherwise the only step is
     * releasing the sensor and wake lock, and false is returned. For non-sample items, progress is
     * stored and updated before pausing.
     */
    public boolean pause(BookTrack item) {
        boolean success = false;
        unregisterSensor();
        if (mediaPlayer != null && item != null && BookPathUtil.current.getPlaybackKey().equals(item.getPlaybackKey())) {
            if (!item.isSample()) {
                BookPathUtil.storeProgress(App.applicationContext, item);
                updateItem(App.applicationContext, item);
            }

            // The timer is stopped before the pause so that no new progress ticks are scheduled
            // once playback halts.
            stopTimer();
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                } else if (audioTrack != null) {
                    audioTrack.pause();
                }
                // Listeners get PAUSED only when the pause call did not throw; if it threw,
                // success stays false.
                PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.PAUSED, BookPathUtil.current);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Holding timerLock keeps this from interleaving with startTimer while that method swaps in a
     * new Timer.
     */
    private void stopTimer() {
        synchronized (timerLock) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Throwable is caught so that a failure while releasing the sensor or the wake lock does not
     * interrupt the pause or release that called this. The isHeld check is needed because
     * releasing a wake lock that is not held throws.
     */
    private void unregisterSensor() {
        if (keepLocks) {
            return;
        }
        try {
            sensorActive = false;
            if (sensorManager != null && sensor != null) {
                sensorManager.unregisterListener(this);
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Restarts the progress timer before starting playback. Any exception is swallowed and shows
     * only as a false result, with no PLAYING event.
     */
    public boolean resume(BookTrack item) {
        boolean success = false;
        if (mediaPlayer != null && item != null && BookPathUtil.current != null &&
                BookPathUtil.current.getPlaybackKey().equals(item.getPlaybackKey())) {
            try {
                startTimer();
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                } else if (audioTrack != null) {
                    audioTrack.play();
                }
                PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.PLAYING, BookPathUtil.current);
                success = true;
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    // Polls the playback position every 17 ms and publishes progress on the main thread.
    private void startTimer() {
        // Any running Timer is cancelled first so that only one polling Timer is ever kept in
        // progressTimer.
        synchronized (timerLock) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The lock covers only the posting of the Runnable; its body runs later,
                    // outside the lock.
                    synchronized (tickLock) {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                if (BookPathUtil.current == null) {
                                    return;
                                }
                                // Paused or released players publish nothing, so the stored
                                // position and seconds keep the values from the last published
                                // tick.
                                if ((mediaPlayer == null && audioTrack == null) || isPaused()) {
                                    return;
                                }
                                try {
                                    // Each pending skip uses up one tick without reading the
                                    // position.
                                    if (skipTicks != 0) {
                                        skipTicks--;
                                        return;
                                    }
                                    int position = 0;
                                    float progress;
                                    if (mediaPlayer != null) {
                                        position = mediaPlayer.getCurrentPosition();
                                        // The fraction uses the position just read. For example,
                                        // 300000 of 600000 ms gives 0.5.
                                        progress = position / (float) mediaPlayer.getDuration();
                                        // Only forward movement is published; a position equal to
                                        // or behind lastPositionMs is dropped. This is why
                                        // seekBackward and seekToFraction set lastPositionMs to
                                        // their target.
                                        if (position <= lastPositionMs) {
                                            return;
                                        }
                                    } else {
                                        // With no MediaPlayer, bytesRead / 48 serves as the
                                        // position, so 96000 bytes gives 2000, and progress is
                                        // bytesRead over totalBytes.
                                        position = (int) (bytesRead / 48.0f);
                                        progress = bytesRead / (float) totalBytes;
                                        if (position == lastPositionMs) {
                                            return;
                                        }
                                    }
                                    lastPositionMs = position;
                                    BookPathUtil.current.setPosition(progress);
                                    // Seconds are whole and truncated: 65432 ms stores 65.
                                    BookPathUtil.current.setSeconds(lastPositionMs / 1000);
                                    PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.PROGRESS, BookPathUtil.current);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }, 0L, 17L);
        }
    }

    /**
     * fraction is a share of the duration: 0.25 of a 600000 ms file seeks to 150000, and
     * lastPositionMs is set there so ticks after a backward seek are not dropped.
     */
    public boolean seekToFraction(float fraction) {
        boolean success = false;
        if (audioTrack == null && mediaPlayer == null) {
            return false;
        }
        try {
            if (mediaPlayer != null) {
                int target = (int) (mediaPlayer.getDuration() * fraction);
                mediaPlayer.seekTo(target);
                lastPositionMs = target;
            }
            success = true;
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * Sample items are not saved; keepState and stopService are passed on to releasePlayer
     * unchanged.
     */
    public void stopPlayback(Context context, boolean keepState, boolean stopService) {
        BookTrack item = getCurrentItem();
        if (item != null && !item.isSample()) {
            saveItem(context, item);
        }
        releasePlayer(keepState, stopService);
    }

    public void saveItem(Context context, BookTrack item) {
        BookPathUtil.saveTrack(context, item);
    }

    public void updateItem(Context context, BookTrack book) {
        BookPathUtil.updateTrack(context, book);
    }

    /**
     * Frees whichever output exists, with mediaPlayer taking precedence over audioTrack, then
     * stops the timer. With stopService it also stops AudioPlayerService and, for a non-sample
     * item that was current at entry, updates, stores and reports its progress.
     */
    public void releasePlayer(boolean keepState, boolean stopService) {
        BookTrack item = getCurrentItem();
        unregisterSensor();

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // A player in the error state cannot stop; reset and release below still free it.
                e.printStackTrace();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                // Setting the field to null makes isPaused, isPlaying, seekToFraction and the
                // timer treat playback as stopped.
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (audioTrack != null) {
            synchronized (audioTrackLock) {
                try {
                    // The pause comes before the flush because flush discards queued audio only
                    // while the track is paused or stopped.
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The timer is stopped after the player is gone, so a tick already posted finds
        // mediaPlayer null and returns without publishing.
        stopTimer();
        if (stopService) {
            Intent stopSvc = new Intent(App.applicationContext, AudioPlayerService.class);
            App.applicationContext.stopService(stopSvc);
            if (item != null && !item.isSample()) {
                // These calls go through getInstance(), which returns this same object once it
                // exists.
                AudioPlayer.getInstance().updateItem(App.applicationContext, item);
                BookPathUtil.storeProgress(App.applicationContext, item);
                AudioPlayer.getInstance().reportProgress(App.applicationContext, item);
            }
        }
    }

    /**
     * Records the item under its index in recent plays and updates its stored progress; any
     * failure is only logged.
     */
    public void saveToDatabase(Context context, BookTrack item) {
        try {
            RecentPlayDao.getInstance(context).save(item, item.getIndex());
            BookPlayDao.getInstance(context).updateProgress(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(int state, BookTrack info) {
        // no-op
    }

    @Override
    public void onTrackUpdated(BookTrack info) {
        // no-op
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // no-op
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no-op
    }

    /**
     * Fully stops current playback, saving a non-sample item and stopping the service, before
     * playing the item as a single file through playFile.
     */
    public void playSelected(BookTrack item) {
        getInstance().stopPlayback(App.applicationContext, false, true);
        getInstance().playFile(item);
    }

    /**
     * Entry point for queue playback. state decides how the previous item is stopped (with PLAYING
     * it is saved first), and it is passed to listeners again once the new player is prepared.
     * Downloaded books start at once; other books first emit LOADING and then, only when online,
     * request a stream URL.
     */
    public void play(final BookTrack book, final int state) {
        if (book == null) {
            return;
        }
        // The same playback key on a paused player means resuming in place instead of reloading
        // the file.
        if ((audioTrack != null || mediaPlayer != null) && BookPathUtil.current != null
                && book.getPlaybackKey().equals(BookPathUtil.current.getPlaybackKey()) && isPaused()) {
            resume(book);
        } else {
            if (audioTrack != null) {
                AudioPlayerService.ignoreNextFocusChange();
            }
            // current is reassigned after the stop, so stopPlayback saves the book that was
            // playing.
            if (state == PlaybackNotifier.PLAYING) {
                stopPlayback(App.applicationContext, false, false);
            } else {
                releasePlayer(false, false);
            }
            BookPathUtil.current = book;
            if (BookPathUtil.isDownloaded(book.getBookId(), book.getFileId())) {
                startMediaPlayer(book, state, "");
            } else {
                PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.LOADING, book);

                if (MainActivity.isOnline(App.applicationContext, true)) {
                    try {
                        // The request carries the session, book id and file id and asks for type
                        // STREAM; the JSON reply holds the URL under output.url.
                        RequestParams params = new RequestParams();
                        params.put("session", ConfigClass.getSession(App.applicationContext))
                                .put("book_id", book.getBookId())
                                .put("file_id", book.getFileId()).put("type", "STREAM");
                        ApiRequest request = new ApiRequest(App.applicationContext,
                                String.format("audio/%s/file/download", book.getBookId()),
                                "", "", false);
                        request.listener = new ResponseListener() {
                            @Override
                            public void onSuccessJSONObject(JSONObject jsonObject) {
                                try {
                                    String url = jsonObject.getJSONObject("output").getString("url");
                                    // The reply is used only if current is still this book. If the
                                    // user switched books while the request was pending, the stale
                                    // reply is only logged.
                                    if (book.getPlaybackKey().equals(BookPathUtil.current.getPlaybackKey())) {
                                        Log.d("D_1AudioDetail", book.getFileTitle());
                                        Log.d("D_2AudioDetail", BookPathUtil.current.getFileTitle());
                                        startMediaPlayer(book, state, url);
                                    } else {
                                        Log.d("m_3AudioDetail", book.getFileTitle());
                                        Log.d("m_4AudioDetail", BookPathUtil.current.getFileTitle());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // The error is reported against whatever is current now, which
                                    // may differ from the book this request was for.
                                    PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.ERROR, BookPathUtil.current);
                                }
                            }

                            @Override
                            public void onError() {
                                PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.ERROR, BookPathUtil.current);
                            }
                        };
                        request.send(params.build(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.ERROR, BookPathUtil.current);
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh MediaPlayer and overwrites the field; play releases the previous player
     * before calling here. A downloaded book plays from its streamUrl and url is ignored;
     * otherwise url is the source. Returns true once preparation has started; playback itself
     * starts later in onPrepared.
     */
    public boolean startMediaPlayer(final BookTrack book, final int state, String url) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (isCurrentItem(book) || mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();

            String dataSource = "";
            if (BookPathUtil.isDownloaded(book.getBookId(), book.getFileId())) {
                dataSource = book.getStreamUrl();
            } else {
                dataSource = url;
            }

            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("on error", BookPathUtil.current.getFileTitle());
                    return false;
                }
            });
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The player may have been released while it was preparing, in which case
                    // nothing is started.
                    if (mediaPlayer == null) {
                        return;
                    }
                    mediaPlayer.start();
                    startTimer();
                    // Reset so the new file's first positions are published instead of being
                    // compared against the previous file's last position.
                    lastPositionMs = 0;
                    BookPathUtil.current = book;
                    PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.PLAYING, BookPathUtil.current);
                    if (mediaPlayer != null) {
                        try {
                            // A saved fraction resumes partway through: 0.4 of a 1000000 ms file
                            // seeks to 400000. If the seek throws, the saved position and seconds
                            // are rewound to 0.
                            if (BookPathUtil.current.getPosition() != 0.0f) {
                                int seek = (int) (mediaPlayer.getDuration() * BookPathUtil.current.getPosition());
                                mediaPlayer.seekTo(seek);
                            }
                        } catch (Exception e) {
                            BookPathUtil.current.setPosition(0f);
                            BookPathUtil.current.setSeconds(0);
                            e.printStackTrace();
                        }
                    } else if (audioTrack != null && BookPathUtil.current.getPosition() == 1.0f) {
                        BookPathUtil.current.setPosition(0f);
                    }

                    if (BookPathUtil.current != null) {
                        Intent intent = new Intent(App.applicationContext, AudioPlayerService.class);
                        App.applicationContext.startService(intent);
                    } else {
                        Intent intent = new Intent(App.applicationContext, AudioPlayerService.class);
                        App.applicationContext.stopService(intent);
                    }
                    // Listeners first get the generic PLAYING and then the caller's state, for
                    // example TRACK_SWITCH, which updateState records just before.
                    PlaybackNotifier.getInstance().updateState(state, book);
                    PlaybackNotifier.getInstance().notifyListeners(state, book);
                    HoldBook.update(App.applicationContext, book.getBookId(), true, false, false);
                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                            // The buffering percentage reaches listeners through the book's rowId
                            // field.
                            book.setRowId(i);
                            PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.BUFFERING, book);
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d("OnCompletion", BookPathUtil.current.getFileTitle());
                            BookPathUtil.storeProgress(App.applicationContext, book);
                            updateItem(App.applicationContext, book);
                            BookPathUtil.refreshBook(App.applicationContext, book.getBookId());
                            // Only the queue's last entry, matched by playback key, marks the
                            // whole book finished.
                            if (BookPathUtil.queue != null && BookPathUtil.queue.size() > 0
                                    && BookPathUtil.queue.get(BookPathUtil.queue.size() - 1).getPlaybackKey()
                                    .equals(book.getPlaybackKey())) {
                                BookPathUtil.setBookFinished(App.applicationContext, book.getBookId(), true);
                            }
                            PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.COMPLETED, BookPathUtil.current);
                            // The finished part is rewound and saved so that it restarts from the
                            // beginning next time.
                            book.setPosition(0f);
                            book.setSeconds(0);
                            saveItem(App.applicationContext, book);
                            // Moves on while a next part exists; after the last part the player
                            // is released and the service stopped.
                            if (BookPathUtil.queue.size() > indexOf(book) + 1) {
                                advanceQueue(true);
                            } else {
                                releasePlayer(true, true);
                            }
                        }
                    });
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // If setup fails, the book goes to onPlaybackFailed and ERROR is sent for the current
            // item.
            BookPathUtil.onPlaybackFailed(book);
            PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.ERROR, BookPathUtil.current);
        }

        return false;
    }

    /**
     * Plays the item's fileUrl as one standalone file and makes it current at once. It releases
     * the previous player, stops the service and prepares the new one asynchronously. On
     * completion it rewinds the item, emits FILE_COMPLETED and sends the close broadcast instead
     * of advancing the queue. Returns false only when setup throws.
     */
    public boolean playFile(BookTrack item) {
        boolean started = true;
        BookPathUtil.current = item;
        if ((audioTrack != null || mediaPlayer != null)
                && BookPathUtil.current != null
                && item.getPlaybackKey().equals(BookPathUtil.current.getPlaybackKey()) && isPaused()) {
            resume(item);
        } else {
            if (audioTrack != null) {
                AudioPlayerService.ignoreNextFocusChange();
            }
            releasePlayer(false, true);

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(item.getFileUrl());
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        BookPathUtil.current.setPosition(0f);
                        BookPathUtil.current.setSeconds(0);
                        PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.FILE_COMPLETED, BookPathUtil.current);
                        App.applicationContext.sendBroadcast(new Intent("musicplayer.close.sampleapp"));
                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                        item.setRowId(i);
                        PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.BUFFERING, item);
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        startTimer();
                        lastPositionMs = 0;
                        PlaybackNotifier.getInstance().notifyListeners(PlaybackNotifier.FILE_PLAYING, BookPathUtil.current);

                        if (BookPathUtil.current != null) {
                            Intent intent = new Intent(App.applicationContext, AudioPlayerService.class);
                            App.applicationContext.startService(intent);
                        } else {
                            Intent intent = new Intent(App.applicationContext, AudioPlayerService.class);
                            App.applicationContext.stopService(intent);
                        }
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Current is cleared only if a player object had already been created before the
                // failure.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    BookPathUtil.current = null;
                }
                started = false;
            }
        }
        return started;
    }

    /**
     * On a background thread, computes how far through the whole book the user is; on the main
     * thread, stores it in progressPercent and stamps lastStatsTime for the next sendListenStats.
     * listened sums the durations of the parts before fileId plus the seconds heard in fileId, and
     * total sums every duration, in the order getByBookId returns them. Example: durations 600,
     * 900 and 300 with fileId the second part at 450 s give 1050 of 1800, which is 58 by integer
     * division.
     */
    public void loadProgress(final Context context, final String bookId, final String fileId) {
        new AsyncTask<Void, Integer, Void>() {
            public int total = 0;
            int listened = 0;

            protected Void computeProgress(Void... p1) {
                ArrayList<BookTrack> localBooks = BookPlayDao.getInstance(context).getByBookId(bookId);

                for (BookTrack localItem : localBooks) {
                    if (localItem != null) {
                        if (localItem.getFileId().equals(fileId)) {
                            listened += localItem.getSeconds();
                            break;
                        }
                        // Durations are stored as strings and parsed as integers here.
                        listened += Integer.valueOf(localItem.getDuration());
                    }
                }
                for (BookTrack localItem : localBooks) {
                    if (localItem != null) {
                        total += Integer.valueOf(localItem.getDuration());
                    }
                }
                return null;
            }

            protected void applyProgress(Void result) {
                // If either sum is 0, the previous percentage is kept, which also avoids dividing
                // by zero.
                if (listened != 0 && total != 0) {
                    progressPercent = (listened * 100) / total;
                }
                lastStatsTime = ConfigClass.currentTime();
                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return computeProgress(params);
            }

            public void onPostExecute(Void result) {
                applyProgress(result);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Maps 0, 1 and 2 to 1.0x, 1.2x and 1.4x; any other value becomes 1.0. Speed changes only on
     * API 23 (M) and later, and only while a player exists; otherwise playback stays as it is.
     */
    public void setSpeed(BookTrack book, int speed) {
        float playbackSpeed = 1.0F;
        switch (speed) {
            case 0:
                playbackSpeed = 1.0F;
                break;
            case 1:
                playbackSpeed = 1.2F;
                break;
            case 2:
                playbackSpeed = 1.4F;
                break;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mediaPlayer != null) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one listen event spanning from the last loadProgress snapshot (progressPercent,
     * lastStatsTime) to percent at the current time. listenId joins the book id and the listen
     * flag: book "b7" with the flag on gives "b7|1". Nothing is sent for an empty book id.
     */
    public void sendListenStats(BookTrack book, int percent) {
        if (book != null) {
            ListenStatsSender message = new ListenStatsSender();
            String listenId = book.getBookId() + "|" + (ConfigClass.isListenFlagEnabled(App.applicationContext) ? "1" : "0");
            message.setListenId(listenId);
            message.setSample(book.isSample());
            message.setStartPercent(progressPercent);
            message.setEndPercent(percent);
            message.setEndTime(ConfigClass.currentTime());
            message.setStartTime(lastStatsTime);
            if (!book.getBookId().isEmpty()) {
                ListenStatsSender.send(App.applicationContext, message);
            }
        }
    }

    /**
     * Uses the same book-wide sum as loadProgress, keyed by this book's id and file id, and passes
     * the integer percentage to sendListenStats on the main thread. A total of 0 makes the
     * division throw, and the catch then swallows it, so nothing is sent.
     */
    public void reportProgress(final Context context, final BookTrack book) {
        new AsyncTask<Void, Integer, Void>() {
            public int total = 0;
            int listened = 0;

            protected Void computeProgress(Void... p1) {
                ArrayList<BookTrack> localBooks = BookPlayDao.getInstance(context).getByBookId(book.getBookId());

                for (BookTrack localItem : localBooks) {
                    if (localItem != null) {
                        if (localItem.getFileId().equals(book.getFileId())) {
                            listened += localItem.getSeconds();
                            break;
                        }
                        listened += Integer.valueOf(localItem.getDuration());
                    }
                }
                for (BookTrack currentItem : localBooks) {
                    if (currentItem != null) {
                        total += Integer.valueOf(currentItem.getDuration());
                    }
                }
                return null;
            }

            protected void sendProgress(Void result) {
                try {
                    sendListenStats(book, (listened * 100) / total);
                } catch (Exception ignored) {
                }
                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return computeProgress(params);
            }

            public void onPostExecute(Void result) {
                sendProgress(result);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
