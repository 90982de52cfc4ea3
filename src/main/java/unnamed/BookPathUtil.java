/*
 * Holds the player's current track and the open book's queue as statics that other classes read
 * and replace directly. loadTrack refreshes the queue from BookPlayDao and picks a starting part
 * with RecentPlayDao. The other helpers map a part to its file under the app's files directory and
 * pass progress and status writes on to the player, the DAOs, the preferences and HoldBook.
 */
package unnamed;

import android.content.Context;

import com.helpers.ConfigClass;
import com.model.HoldBook;

import java.io.File;
import java.util.ArrayList;

/**
 * The player's shared state (current track, queue) and where a book's parts live.
 */
public class BookPathUtil {

    public static BookTrack current;
    public static ArrayList<BookTrack> queue = new ArrayList<>();
    /** Read by nothing now; FragmentMainAudioBook.handleBookStatus still clears it. */
    public static BookTrack cachedTrack;

    /**
     * Fills the queue with the book's parts and returns the part to play: the one the player
     * holds when it is of this book, else the one last played, else the first, else a blank
     * track.
     */
    public static BookTrack loadTrack(Context context, String bookId) {
        // The queue is refreshed every time, even when the current track is returned.
        refreshBook(context, bookId);
        if (current != null && bookId.equals(current.getBookId())) {
            return current;
        }
        BookTrack track = queue.isEmpty() ? new BookTrack() : queue.get(0);
        String lastKey = RecentPlayDao.getInstance(context).getByBookId(bookId).getPlaybackKey();
        // With parts p0, p1 and p2 and a last key equal to p1's, the result is p1. If several
        // parts share the key, the last one wins.
        for (BookTrack part : queue) {
            if (part.getPlaybackKey().equals(lastKey)) {
                track = part;
            }
        }
        return track;
    }

    public static void refreshBook(Context context, String bookId) {
        queue = BookPlayDao.getInstance(context).getByBookId(bookId);
        // Each part's index becomes its position in the fresh list, from 0 to size - 1.
        for (int i = 0; i < queue.size(); i++) {
            queue.get(i).setIndex(i);
        }
    }

    public static String getPartPath(String bookId, String fileId) {
        // Resolves to books/<bookId>/<fileId>.mp3 under the files directory, which needs
        // App.onCreate to have set the context.
        return new File(new File(App.applicationContext.getFilesDir(), "books/" + bookId), fileId + ".mp3").getPath();
    }

    public static boolean isDownloaded(String bookId, String fileId) {
        return new File(getPartPath(bookId, fileId)).exists();
    }

    public static void saveTrack(Context context, BookTrack track) {
        AudioPlayer.getInstance().saveToDatabase(context, track);
    }

    public static void updateTrack(Context context, BookTrack track) {
        BookPlayDao.getInstance(context).updatePlayProgress(track);
    }

    /**
     * Keeps the track's 0..1 position for its book; ConfigClass.getSavedPosition reads it back.
     */
    public static void storeProgress(Context context, BookTrack track) {
        context.getSharedPreferences(ConfigClass.PREFS, Context.MODE_PRIVATE).edit()
                .putFloat("position_" + track.getBookId(), track.getPosition()).apply();
    }

    public static void setBookFinished(Context context, String bookId, boolean finished) {
        // Finishing clears reading and sets finished, and unfinishing does the reverse. archived
        // is cleared either way.
        HoldBook.update(context, bookId, !finished, finished, false);
    }

    /**
     * Releases a player that failed while being set up.
     */
    public static void onPlaybackFailed(BookTrack track) {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
    }
}
