/*
 * A single notifier shared by the whole process, which keeps a list of listeners for each event
 * code from 1 to 11. updateState stores the latest state and track in public fields.
 * notifyListeners calls, on the caller's thread, every listener registered for that event.
 */
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Tells the listeners registered for an event when the player sends it.
 */
public class PlaybackNotifier {

    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int PROGRESS = 3;
    public static final int LOADING = 4;
    public static final int ERROR = 5;
    public static final int BUFFERING = 6;
    public static final int COMPLETED = 7;
    public static final int FILE_PLAYING = 8;
    public static final int FILE_COMPLETED = 9;
    public static final int TRACK_SWITCH = 10;
    public static final int TRACK_CHANGED = 11;

    private static final PlaybackNotifier instance = new PlaybackNotifier();
    /**
     * Keyed by event code. A listener appears once per event but may be registered under several
     * events.
     */
    private final SparseArray<ArrayList<PlaybackListener>> listeners = new SparseArray<>();
    /**
     * -1 until a state is recorded.
     */
    public int state = -1;
    public BookTrack track;

    public interface PlaybackListener {
        void onEvent(int event, BookTrack item);

        void onTrackUpdated(BookTrack item);
    }

    public static PlaybackNotifier getInstance() {
        return instance;
    }

    public synchronized void addListener(PlaybackListener listener, int event) {
        ArrayList<PlaybackListener> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(event, list);
        }
        // Registering the same listener twice for one event is ignored, so it is never told of
        // that event twice.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(PlaybackListener listener, int event) {
        ArrayList<PlaybackListener> list = listeners.get(event);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void notifyListeners(int event, BookTrack item) {
        ArrayList<PlaybackListener> list;
        synchronized (this) {
            // The list is copied under the lock and iterated outside it. A listener can therefore
            // add or remove listeners during a callback without a ConcurrentModificationException,
            // and one removed meanwhile still hears this event.
            list = listeners.get(event) == null ? new ArrayList<PlaybackListener>() : new ArrayList<>(listeners.get(event));
        }
        for (PlaybackListener listener : list) {
            listener.onEvent(event, item);
        }
    }

    /**
     * Records the player's state and track before the listeners are told of it.
     */
    public synchronized void updateState(int state, BookTrack item) {
        this.state = state;
        this.track = item;
    }
}
