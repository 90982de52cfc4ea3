/*
 * Stores and reads per-part playback records for books in the CoreBookPlay SQLite table, using one
 * shared object per process obtained through getInstance. Every method first fetches the writable
 * database from the shared helper into the database field, so callers need no open step before the
 * first call. Writes flatten a BookTrack into column values, and reads rebuild BookTrack objects
 * row by row through fillFromCursor. Existence checks and most updates match rows by partID plus
 * bookId, crc changes and single lookups match by uniquePartId, and list queries match by bookId
 * alone. Most write methods print exceptions and swallow them instead of passing them to the
 * caller.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class BookPlayDao {

  public Context context;
  /**
   * Created lazily by getInstance and kept for the life of the process, so the context argument of
   * later calls is ignored.
   */
  private static BookPlayDao instance;

  private DatabaseHelper helper = null;
  private SQLiteDatabase database;


  private void notifyDataChanged() {
  }

  public BookPlayDao(Context context) {
    this.context = context;
    // The helper is built from the application-wide context, not the context argument, so it does
    // not depend on the lifetime of the object that called the constructor.
    helper = new DatabaseHelper(App.applicationContext);
  }

  /**
   * Synchronized so that two threads calling at once cannot both see null and build two instances.
   */
  public synchronized static BookPlayDao getInstance(Context context) {
    if (instance == null) {
      instance = new BookPlayDao(context);
    }
    return instance;
  }

  /**
   * Returns true when at least one row has the same partID and bookId as the track, and false when
   * the query finds zero rows.
   */
  public Boolean exists(BookTrack audio) {

    database = helper.getWritableDatabase();
    final Cursor cursor = database.rawQuery("SELECT * FROM CoreBookPlay  where partID = ? AND bookId = ?", new String[]{String.valueOf(audio.getFileId()), String.valueOf(audio.getBookId())});

    if (cursor != null && cursor.getCount() == 0) {
      closeCursor(cursor);
      return false;
    } else {
      closeCursor(cursor);
      return true;
    }

  }



  public void clearAll() {

    try {
      database = helper.getWritableDatabase();
      database.execSQL("delete from CoreBookPlay");
      notifyDataChanged();

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Always adds a new row without checking exists first, so calling it twice for the same part
   * leaves two rows with the same partID and bookId. A null track inserts nothing. index is stored
   * in indexKey, which getByBookId sorts on.
   */
  public void insert(BookTrack audio, int index) {
    try {

      database = helper.getWritableDatabase();
      try {
        if (audio != null) {
          final ContentValues values = new ContentValues();
          values.put("bookId", audio.getBookId());
          values.put("indexKey", index);
          values.put("bookName", audio.getTitle());
          values.put("bookImage", audio.getImagePath());
          values.put("track_size", audio.getFileSize());
          values.put("partName", audio.getFileTitle());
          values.put("fileUrl", audio.getFileUrl());
          values.put("partID", audio.getFileId());
          values.put("uniquePartId", audio.getPlaybackKey());
          values.put("uniquePartName", audio.getIdentityKey());
          values.put("note", audio.getExtraInfo());
          values.put("crc", audio.getCrc());
          values.put("duration", audio.getDuration());
          values.put("sectionNumber", audio.getSectionNo());
          // The stored path is computed from the book and part ids rather than taken from the
          // track; fillFromCursor later reads it back into the stream URL.
          values.put("path", BookPathUtil.getPartPath(audio.getBookId(), audio.getFileId()));
          // Progress is written here as text, while updatePlayProgress writes it as numbers;
          // fillFromCursor reads it back with getFloat and getInt either way.
          values.put("audioProgress", "" + audio.getPosition());
          values.put("audioProgressSec", "" + audio.getSeconds());
          // lastPlayTime is set to the current epoch milliseconds on each insert, and again by
          // updateProgress.
          values.put("lastPlayTime", "" + System.currentTimeMillis());
          // Flags are stored as 1 or 0. fillFromCursor treats only 1 as true, so true is stored as
          // 1 and reads back as true, while any other stored value reads back as false.
          values.put("isFavorite", audio.isFavorite() ? 1 : 0);
          values.put("isReading", audio.isCurrent() ? 1 : 0);
          values.put("isSample", audio.isSample() ? 1 : 0);
          database.insert("CoreBookPlay", null, values);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    notifyDataChanged();

  }


  /**
   * Refreshes the descriptive columns (image, names, url, note, crc, path) of the rows matching
   * the track's partID and bookId. Progress, flags, indexKey and lastPlayTime are left untouched,
   * and no row is created when none matches.
   */
  public void updatePartInfo(BookTrack audio) {
    try {
      database = helper.getWritableDatabase();
      try {
        if (audio != null) {
          final ContentValues values = new ContentValues();
          values.put("bookImage", audio.getImagePath());
          values.put("partName", audio.getFileTitle());
          values.put("fileUrl", audio.getFileUrl());
          values.put("uniquePartName", audio.getIdentityKey());
          values.put("note", audio.getExtraInfo());
          values.put("crc", audio.getCrc());
          values.put("path", BookPathUtil.getPartPath(audio.getBookId(), audio.getFileId()));

          database.update("CoreBookPlay", values, "  partID = ? AND bookId=  ?", new String[]{String.valueOf(audio.getFileId()), String.valueOf(audio.getBookId())});
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    notifyDataChanged();

  }

  /**
   * Saves the listening state of every row matching partID and bookId: the position, the seconds,
   * a fresh lastPlayTime, and the favorite and reading flags. A null track writes nothing.
   */
  public void updateProgress(BookTrack audio) {
    try {

      database = helper.getWritableDatabase();
      try {
        if (audio != null) {
          final ContentValues values = new ContentValues();
          values.put("audioProgress", "" + audio.getPosition());
          values.put("audioProgressSec", "" + audio.getSeconds());
          values.put("lastPlayTime", "" + System.currentTimeMillis());
          values.put("isFavorite", audio.isFavorite() ? 1 : 0);
          values.put("isReading", audio.isCurrent() ? 1 : 0);
          database.update("CoreBookPlay", values, "  partID = ? AND bookId=  ?", new String[]{String.valueOf(audio.getFileId()), String.valueOf(audio.getBookId())});
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    notifyDataChanged();

  }

  private void closeCursor(Cursor cursor) {
    if (cursor != null) {
      cursor.close();
    }
    notifyDataChanged();

  }

  /**
   * A null or empty id returns false without touching the database. Otherwise it returns true if
   * at least one row with that uniquePartId received the new crc.
   */
  public boolean updateCrc(String uniquePartId, String crc) {
    if (uniquePartId != null && !uniquePartId.isEmpty()) {

      database = helper.getWritableDatabase();

      ContentValues cv = new ContentValues();
      cv.put("crc", crc);

      int num = database.update("CoreBookPlay", cv, "uniquePartId = ?", new String[]{uniquePartId});
      notifyDataChanged();

      return (num > 0);
    }
    return false;
  }

  /**
   * Never returns null: when no row matches, the result is a new BookTrack with default fields. If
   * several rows share the id, each one overwrites the same object, so the last row read wins.
   * Database errors are not caught here and reach the caller.
   */
  public BookTrack findByUniquePartId(String uniquePartId) {

    BookTrack audio = new BookTrack();

    database = helper.getWritableDatabase();

    // fetch the track with the given unique part id
    final Cursor cursor = database.rawQuery("SELECT * FROM CoreBookPlay  where uniquePartId = ?", new String[]{String.valueOf(uniquePartId)});

    if (cursor != null) {
      if (cursor.getCount() != 0) {
        while (cursor.moveToNext()) {
          audio = fillFromCursor(cursor, audio);
        }
      }
    }
    closeCursor(cursor);

    return audio;

  }

  /**
   * Unlike updateProgress, this writes only the two progress columns and leaves lastPlayTime and
   * the flags alone. It also lets exceptions propagate. It returns true when at least one row with
   * that bookId and partID changed.
   */
  public boolean updatePlayProgress(BookTrack audio) {
    database = helper.getWritableDatabase();
    final ContentValues values = new ContentValues();
    values.put("audioProgress", audio.getPosition());
    values.put("audioProgressSec", audio.getSeconds());

    int num = database.update("CoreBookPlay", values, "bookId = ?  AND partID = ?", new String[]{String.valueOf(audio.getBookId()), String.valueOf(audio.getFileId())});
    notifyDataChanged();
    return num > 0;

  }

  /**
   * Returns a book's favorited parts in the order the database yields them. On an error, the rows
   * read so far are kept and the cursor is still closed.
   */
  public ArrayList<BookTrack> getFavorites(String bookId) {
    Cursor cursor = null;
    ArrayList<BookTrack> list = new ArrayList<>();
    try {
      final String query = "Select * from CoreBookPlay where bookId = ? AND isFavorite=1";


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

  /**
   * Returns every stored part of a book sorted by indexKey ascending; for example, rows inserted
   * with index 2, 0 and 1 come back as 0, 1, 2. An empty list means either no rows or a failed
   * query.
   */
  public ArrayList<BookTrack> getByBookId(String bookId) {
    Cursor cursor = null;
    ArrayList<BookTrack> list = new ArrayList<>();
    try {
      final String query = "Select * from CoreBookPlay where bookId = ? order by indexKey ASC";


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

    // Each column is looked up by name, so column order in the table does not matter. The row _id
    // goes into sortOrder and the path column into the stream URL; progress is read as float and
    // int, while crc and track_size are read as long.
    audio.setSortOrder(cursor.getInt(cursor.getColumnIndex("_id")));
    audio.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
    audio.setTitle(cursor.getString(cursor.getColumnIndex("bookName")));
    audio.setFileTitle(cursor.getString(cursor.getColumnIndex("partName")));
    audio.setFileId(cursor.getString(cursor.getColumnIndex("partID")));
    audio.setPlaybackKey(cursor.getString(cursor.getColumnIndex("uniquePartId")));
    audio.setIdentityKey(cursor.getString(cursor.getColumnIndex("uniquePartName")));
    audio.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
    audio.setExtraInfo(cursor.getString(cursor.getColumnIndex("note")));
    audio.setStreamUrl(cursor.getString(cursor.getColumnIndex("path")));
    audio.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
    audio.setFavorite(cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1);
    audio.setCurrent(cursor.getInt(cursor.getColumnIndex("isReading")) == 1);
    audio.setSample(cursor.getInt(cursor.getColumnIndex("isSample")) == 1);
    audio.setPosition(cursor.getFloat(cursor.getColumnIndex("audioProgress")));
    audio.setSeconds(cursor.getInt(cursor.getColumnIndex("audioProgressSec")));
    audio.setCrc(cursor.getLong(cursor.getColumnIndex("crc")));
    audio.setSectionNo(cursor.getString(cursor.getColumnIndex("sectionNumber")));
    audio.setImagePath(cursor.getString(cursor.getColumnIndex("bookImage")));
    audio.setFileSize(cursor.getLong(cursor.getColumnIndex("track_size")));
    audio.setIndex(cursor.getInt(cursor.getColumnIndex("indexKey")));


    return audio;

  }

}
