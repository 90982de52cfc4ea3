/*
 * Keeps a queue of book parts in the DownloadQueueTable SQLite table, with one shared instance per
 * process via getInstance. save inserts or updates a row keyed by uniquePartId, and the getters
 * rebuild lightweight BookTrack objects that hold only identity and naming fields. The delete
 * methods remove rows by part or by book. Each method first loads the writable database from the
 * helper into the shared database field.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

public class DownloadQueueDao {

  public Context context;
  private static DownloadQueueDao instance;

  private DatabaseHelper helper = null;
  private SQLiteDatabase database;


  public DownloadQueueDao(Context context) {
    this.context = context;
    // The helper is built on the application-wide context, so the passed context is only kept in
    // the public field.
    helper = new DatabaseHelper(App.applicationContext);
  }

  public synchronized static DownloadQueueDao getInstance(Context context) {
    if (instance == null) {
      instance = new DownloadQueueDao(context);
    }
    return instance;
  }


  public void clearAll() {

    try {
      database = helper.getWritableDatabase();
      database.execSQL("delete from DownloadQueueTable");

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Removes a book's queued parts in two ways: a background task on the serial executor reads the
   * book's rows and deletes each one by uniquePartId, while the calling thread deletes every row
   * with that bookId at once. Errors in either path are printed and swallowed.
   */
  public void deleteByBookId(final String bookId) {
    try {
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... voids) {
          try {
            for (BookTrack track : getByBookId(bookId)) {
              deleteByUniquePartId(track.getPlaybackKey());
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
          return null;
        }
      }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
      database = helper.getWritableDatabase();
      // The subquery selects the _id of every row for this book, so the effect equals deleting
      // where bookId matches.
      database.delete("DownloadQueueTable", "_id IN (SELECT _id FROM DownloadQueueTable  where bookId = ?)", new String[]{String.valueOf(bookId)});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Works as an upsert keyed on the playback key: an existing row with that uniquePartId is
   * overwritten, otherwise a new row is added. An empty key makes exists return false, so such a
   * track is always inserted. A null track does nothing.
   */
  public void save(BookTrack audio) {
    try {

      database = helper.getWritableDatabase();
      try {
        if (audio != null) {
          final ContentValues values = new ContentValues();
          values.put("bookId", audio.getBookId());
          values.put("bookName", audio.getTitle());
          values.put("partName", audio.getFileTitle());
          values.put("partID", audio.getFileId());
          values.put("uniquePartId", audio.getPlaybackKey());
          values.put("uniquePartName", audio.getIdentityKey());
          if (exists(audio.getPlaybackKey())) {
            database.update("DownloadQueueTable", values, "uniquePartId = ?", new String[]{String.valueOf(audio.getPlaybackKey())});
          } else {
            database.insert("DownloadQueueTable", null, values);
          }


        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A null or empty id deletes nothing and returns false. Otherwise it returns true if at least
   * one row was removed.
   */
  public boolean deleteByUniquePartId(String uniquePartId) {

    int num = 0;
    if (uniquePartId != null && !uniquePartId.isEmpty()) {
      database = helper.getWritableDatabase();

      num = database.delete("DownloadQueueTable", "uniquePartId=?", new String[]{uniquePartId});

    }

    return num > 0;

  }

  /**
   * An empty id returns false without a query. Otherwise the result is false only when the query
   * finds zero rows, and the cursor is closed in both branches.
   */
  public Boolean exists(String uniquePartId) {

    Boolean returnVal = true;

    if (uniquePartId.isEmpty()) {
      returnVal = false;
    } else {
      database = helper.getWritableDatabase();
      final Cursor cursor = database.rawQuery("SELECT * FROM DownloadQueueTable  where uniquePartId = ?", new String[]{uniquePartId});
      if ((cursor != null) && (cursor.getCount() == 0)) {
        cursor.close();
        returnVal = false;
      } else {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return returnVal;
  }


  private void closeCursor(Cursor cursor) {
    if (cursor != null) {
      cursor.close();
    }
  }


  /**
   * Returns all queued parts in descending _id order, so rows with _id 1, 2 and 3 come back as 3,
   * 2, 1.
   */
  public ArrayList<BookTrack> getAll() {
    Cursor cursor = null;
    ArrayList<BookTrack> list = new ArrayList<BookTrack>();
    try {
      final String query = "Select * from DownloadQueueTable order by _id DESC";

      database = helper.getWritableDatabase();
      cursor = database.rawQuery(query, null);

      if (cursor != null) {
        if (cursor.getCount() != 0) {
          while (cursor.moveToNext()) {
            list.add(fillFromCursor(cursor, new BookTrack()));
          }
        }
      }
      closeCursor(cursor);
    } catch (Exception e) {
      closeCursor(cursor);
      e.printStackTrace();
    }


    return list;

  }

  /**
   * Uses the same newest-_id-first ordering as getAll, limited to one book's rows.
   */
  public ArrayList<BookTrack> getByBookId(String bookId) {
    Cursor cursor = null;
    ArrayList<BookTrack> list = new ArrayList<BookTrack>();
    try {
      final String query = "Select * from DownloadQueueTable where bookId = ? order by _id DESC";

      database = helper.getWritableDatabase();
      cursor = database.rawQuery(query, new String[]{String.valueOf(bookId)});

      if (cursor != null) {
        if (cursor.getCount() != 0) {
          while (cursor.moveToNext()) {
            list.add(fillFromCursor(cursor, new BookTrack()));
          }
        }
      }
      closeCursor(cursor);
    } catch (Exception e) {
      closeCursor(cursor);
      e.printStackTrace();
    }


    return list;

  }

  // Account for the column index numbers and assign values to the object

  private BookTrack fillFromCursor(Cursor cursor, BookTrack audio) {

    // Only seven columns are copied, so every other BookTrack field keeps the default of a freshly
    // built object.
    audio.setSortOrder(cursor.getInt(cursor.getColumnIndex("_id")));
    audio.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
    audio.setTitle(cursor.getString(cursor.getColumnIndex("bookName")));
    audio.setFileTitle(cursor.getString(cursor.getColumnIndex("partName")));
    audio.setFileId(cursor.getString(cursor.getColumnIndex("partID")));
    audio.setPlaybackKey(cursor.getString(cursor.getColumnIndex("uniquePartId")));
    audio.setIdentityKey(cursor.getString(cursor.getColumnIndex("uniquePartName")));

    return audio;

  }

}
