/*
 * Opens audiobooks.db at version 1 and creates its three tables on first use. CoreBookPlay and
 * RecentPlay share one column list, so a part row has the same shape in both.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the played parts (CoreBookPlay), the last part per book (RecentPlay) and the
 * download queue (DownloadQueueTable). Progress columns are numeric, so the text the DAOs write
 * there reads back with getFloat and getInt.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * _id autoincrements, so a row never gets the id of a deleted one.
     */
    private static final String PART_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, indexKey INTEGER,"
            + " bookName TEXT, bookImage TEXT, track_size INTEGER, partName TEXT, fileUrl TEXT, partID TEXT,"
            + " uniquePartId TEXT, uniquePartName TEXT, note TEXT, crc INTEGER, duration TEXT, sectionNumber TEXT,"
            + " path TEXT, audioProgress REAL, audioProgressSec INTEGER, lastPlayTime TEXT, isFavorite INTEGER,"
            + " isReading INTEGER, isSample INTEGER";

    public DatabaseHelper(Context context) {
        super(context, "audiobooks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; a database already on the device
        // keeps the tables it was created with.
        db.execSQL("CREATE TABLE CoreBookPlay (" + PART_COLUMNS + ")");
        db.execSQL("CREATE TABLE RecentPlay (" + PART_COLUMNS + ")");
        db.execSQL("CREATE TABLE DownloadQueueTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT,"
                + " bookName TEXT, partName TEXT, partID TEXT, uniquePartId TEXT, uniquePartName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
