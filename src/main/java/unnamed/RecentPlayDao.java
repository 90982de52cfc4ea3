/*
 * Remembers the most recently played part of each book in the RecentPlay SQLite table, using one
 * shared instance from getInstance. save writes the whole track state and keeps a single row per
 * bookId, updating the book's row when one exists and inserting otherwise. getByBookId reads that
 * row back into a BookTrack through fillFromCursor. Each method refreshes the shared database
 * field from the helper before its query.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class RecentPlayDao {

  public Context context;
  private static RecentPlayDao instance;

  private DatabaseHelper helper = null;
  private SQLiteDatabase database;


  private void notifyDataChanged() {
  }

  public RecentPlayDao(Context context) {
    this.context = context;
    helper = new DatabaseHelper(App.applicationContext);
  }

  public synchronized static RecentPlayDao getInstance(Context context) {
    if (instance == null) {
      instance = new RecentPlayDao(context);
    }
    return instance;
  }

  /**
   * Matches by bookId only, so a stored row for any part of the same book counts as present.
   */
  public Boolean exists(BookTrack audio) {

    database = helper.getWritableDatabase();
    final Cursor cursor = database.rawQuery("SELECT * FROM RecentPlay  where bookId= ?", new String[]{String.valueOf(audio.getBookId())});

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
      // A null where clause deletes every row in the table.
      database.delete("RecentPlay", null, null);
      notifyDataChanged();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Because existence is checked by bookId, saving part B of a book after part A overwrites A's
   * row, including its partID and indexKey. The table therefore keeps one row per book when saves
   * run one at a time. Errors are printed and swallowed.
   */
  public void save(BookTrack audio, int index) {
    try {

      database = helper.getWritableDatabase();

      try {
        if (audio != null) {
          final ContentValues values = new ContentValues();
          values.put("indexKey", index);
          values.put("bookId", audio.getBookId());
          values.put("bookName", audio.getTitle());
          values.put("partName", audio.getFileTitle());
          values.put("bookImage", audio.getImagePath());
          values.put("fileUrl", audio.getFileUrl());
          values.put("partID", audio.getFileId());
          values.put("note", audio.getExtraInfo());
          values.put("crc", audio.getCrc());
          values.put("uniquePartId", audio.getPlaybackKey());
          values.put("uniquePartName", audio.getIdentityKey());
          values.put("duration", audio.getDuration());
          values.put("sectionNumber", audio.getSectionNo());
          // path is derived from the book and part ids rather than taken from the track.
          values.put("path", BookPathUtil.getPartPath(audio.getBookId(), audio.getFileId()));
          // Progress and lastPlayTime are stored as text; fillFromCursor reads progress back with
          // getFloat and getInt.
          values.put("audioProgress", "" + audio.getPosition());
          values.put("audioProgressSec", "" + audio.getSeconds());
          values.put("lastPlayTime", "" + System.currentTimeMillis());
          values.put("isFavorite", audio.isFavorite() ? 1 : 0);
          values.put("isReading", audio.isCurrent() ? 1 : 0);
          values.put("isSample", audio.isSample() ? 1 : 0);

          if (exists(audio)) {
            database.update("RecentPlay", values, "bookId= ?", new String[]{String.valueOf(audio.getBookId())});
          } else {
            database.insert("RecentPlay", null, values);
          }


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
   * Never returns null: with no matching row a default BookTrack comes back, and if more than one
   * row exists the last one read wins. Exceptions from the query are not caught here.
   */
  public BookTrack getByBookId(String bookId) {

    BookTrack audio = new BookTrack();

    database = helper.getWritableDatabase();

    // fetch complete book by given book id
    final Cursor cursor = database.rawQuery("SELECT * FROM RecentPlay  where bookId = ?", new String[]{String.valueOf(bookId)});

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
   * Columns are found by name, so table column order does not matter; _id becomes sortOrder and
   * path becomes the stream URL. track_size is neither written by save nor read here, so fileSize
   * keeps its default.
   */
  private BookTrack fillFromCursor(Cursor cursor, BookTrack audio) {

    audio.setSortOrder(cursor.getInt(cursor.getColumnIndex("_id")));
    audio.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
    audio.setTitle(cursor.getString(cursor.getColumnIndex("bookName")));
    audio.setFileTitle(cursor.getString(cursor.getColumnIndex("partName")));
    audio.setFileId(cursor.getString(cursor.getColumnIndex("partID")));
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
    audio.setPlaybackKey(cursor.getString(cursor.getColumnIndex("uniquePartId")));
    audio.setIdentityKey(cursor.getString(cursor.getColumnIndex("uniquePartName")));
    audio.setSectionNo(cursor.getString(cursor.getColumnIndex("sectionNumber")));
    audio.setImagePath(cursor.getString(cursor.getColumnIndex("bookImage")));
    audio.setIndex(cursor.getInt(cursor.getColumnIndex("indexKey")));

    return audio;

  }

}
