/*
 * Tests the app's storage layer against the fixture books that `book(n)` supplies. Book 0 has id
 * "42" and several files; book 1 has id "77". Each test gets a DAO singleton from the shared
 * context, writes tracks built by `part`, and reads them back. It then checks which columns each
 * write touches and what a missing row returns. The last test checks how `BookTrack` itself reads
 * the fixture JSON and formats sizes.
 */
package unnamed;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class StorageTest extends AppTestBase {
    /**
     * Builds a new track from fixture book `book` and its file at index `file`, so every call
     * gives a separate object that the test can change without touching others.
     */
    private BookTrack part(int book, int file) throws Exception {
        JSONObject b = book(book);
        return new BookTrack(b, b.getJSONArray("files").getJSONObject(file));
    }

    /**
     * Flattens twenty getters into one list string, so a single assertEquals compares every field
     * and a failure shows the values that differ.
     */
    private static String row(BookTrack t) {
        return Arrays.asList(t.getBookId(), t.getTitle(), t.getFileTitle(), t.getFileId(), t.getPlaybackKey(),
                t.getIdentityKey(), t.getFileUrl(), t.getExtraInfo(), t.getStreamUrl(), t.getDuration(), t.isFavorite(),
                t.isCurrent(), t.isSample(), t.getPosition(), t.getSeconds(), t.getCrc(), t.getSectionNo(),
                t.getImagePath(), t.getFileSize(), t.getIndex()).toString();
    }

    @Test
    public void bookPartsRoundTrip() throws Exception {
        BookPlayDao dao = BookPlayDao.getInstance(context);
        BookTrack p1 = part(0, 0), p2 = part(0, 1);
        p1.setImagePath("book42.png");
        p1.setPosition(0.25f);
        p1.setSeconds(90);
        // The parts are inserted in reverse order, yet getByBookId must return p1 first, so rows
        // are expected to come back ordered by the index passed to insert, not by insert order.
        dao.insert(p2, 1);
        dao.insert(p1, 0);
        // The DAO is expected to fill in the stream URL from BookPathUtil and the index from
        // insert when it reads a row. The local copies get the same values so that `row` matches.
        // Image path, position and seconds were set before insert, so they must survive storage.
        p1.setStreamUrl(BookPathUtil.getPartPath("42", "1"));
        p2.setStreamUrl(BookPathUtil.getPartPath("42", "2"));
        p2.setIndex(1);
        List<BookTrack> stored = dao.getByBookId("42");
        assertEquals(row(p1), row(stored.get(0)));
        assertEquals(row(p2), row(stored.get(1)));
        assertEquals(2, stored.size());
        // The unique part id here is the book id followed by the file id: "42" + "2" gives "422".
        assertEquals(row(p2), row(dao.findByUniquePartId("422")));
        // An unknown part gives back an empty track with file id "", not null.
        assertEquals("", dao.findByUniquePartId("423").getFileId());
        assertTrue(dao.exists(p1));
        assertFalse(dao.exists(part(0, 2)));
        BookTrack other = new BookTrack();
        other.setBookId("77");
        other.setFileId("1");
        // The file id "1" exists only under book "42", so exists must match the book id as well.
        assertFalse(dao.exists(other));
        // Only file "2" is a favorite, because part(0, 1) reads as a favorite from its JSON.
        List<BookTrack> favs = dao.getFavorites("42");
        assertEquals(1, favs.size());
        assertEquals("2", favs.get(0).getFileId());
        dao.clearAll();
        assertTrue(dao.getByBookId("42").isEmpty());
    }

    @Test
    public void eachUpdateChangesOnlyItsColumns() throws Exception {
        BookPlayDao dao = BookPlayDao.getInstance(context);
        BookTrack t = part(0, 0);
        dao.insert(t, 0);
        t.setFileTitle("Renamed");
        t.setPosition(0.5f);
        t.setSeconds(300);
        t.setFavorite(true);
        // updatePartInfo is expected to write the title only: position stays at the 0 stored at
        // insert and favorite stays false.
        dao.updatePartInfo(t);
        BookTrack s = dao.findByUniquePartId("421");
        assertEquals("Renamed", s.getFileTitle());
        assertEquals(0f, s.getPosition(), 0);
        assertFalse(s.isFavorite());

        t.setFileTitle("Ignored");
        // updateProgress writes position, seconds and favorite but leaves the title "Renamed".
        dao.updateProgress(t);
        s = dao.findByUniquePartId("421");
        assertEquals("Renamed", s.getFileTitle());
        assertEquals(0.5f, s.getPosition(), 0);
        assertEquals(300, s.getSeconds());
        assertTrue(s.isFavorite());

        t.setPosition(0.75f);
        t.setSeconds(450);
        t.setFavorite(false);
        // updatePlayProgress writes position and seconds but keeps favorite true, and returns
        // false when no stored row matches the part.
        assertTrue(dao.updatePlayProgress(t));
        s = dao.findByUniquePartId("421");
        assertEquals(0.75f, s.getPosition(), 0);
        assertEquals(450, s.getSeconds());
        assertTrue(s.isFavorite());
        assertFalse(dao.updatePlayProgress(part(0, 2)));

        // The crc arrives as a string and is read back as the number 7, with other columns left
        // alone. An empty or unknown id returns false.
        assertTrue(dao.updateCrc("421", "7"));
        s = dao.findByUniquePartId("421");
        assertEquals(7L, (long) s.getCrc());
        assertEquals(0.75f, s.getPosition(), 0);
        assertFalse(dao.updateCrc("", "7"));
        assertFalse(dao.updateCrc("423", "7"));
    }

    @Test
    public void recentPlayKeepsLastPartPerBook() throws Exception {
        RecentPlayDao dao = RecentPlayDao.getInstance(context);
        // With nothing saved yet, the lookup gives an empty track whose book id is "", not null.
        assertEquals("", dao.getByBookId("42").getBookId());
        dao.save(part(0, 0), 0);
        dao.save(part(0, 1), 1);
        // Two saves belong to book 42, so the second replaces the first and only one RecentPlay
        // row stays for that book.
        dao.save(part(1, 0), 0);
        BookTrack r = dao.getByBookId("42");
        assertEquals("2", r.getFileId());
        assertEquals(1, r.getIndex());
        assertEquals(BookPathUtil.getPartPath("42", "2"), r.getStreamUrl());
        assertEquals("5", dao.getByBookId("77").getFileId());
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(context).getReadableDatabase(),
                "RecentPlay", "bookId = '42'"));
        dao.clearAll();
        assertFalse(dao.exists(r));
    }

    @Test
    public void downloadQueue() throws Exception {
        DownloadQueueDao dao = DownloadQueueDao.getInstance(context);
        BookTrack p1 = part(0, 0);
        dao.save(p1);
        dao.save(part(0, 1));
        dao.save(part(1, 0));
        p1.setFileTitle("Renamed");
        // Saving the same part again updates it instead of adding a row, so the count stays 3. The
        // test expects book 77's part first and the re-saved p1 last.
        dao.save(p1);
        List<BookTrack> all = dao.getAll();
        assertEquals(3, all.size());
        assertEquals("775", all.get(0).getPlaybackKey());
        assertEquals("Renamed", all.get(2).getFileTitle());
        assertEquals(2, dao.getByBookId("42").size());
        assertTrue(dao.exists("421"));
        assertFalse(dao.exists("423"));
        assertFalse(dao.exists(""));
        assertTrue(dao.deleteByUniquePartId("422"));
        // A second delete of the same id finds nothing and returns false.
        assertFalse(dao.deleteByUniquePartId("422"));
        dao.save(part(0, 2));
        // This removes every part of book 42, including 423 saved after the first deletes, and
        // leaves only book 77's part.
        dao.deleteByBookId("42");
        assertTrue(dao.getByBookId("42").isEmpty());
        assertEquals(1, dao.getAll().size());
        dao.clearAll();
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void trackFromJson() throws Exception {
        BookTrack t = part(0, 0);
        assertEquals("421", t.getPlaybackKey());
        assertEquals("Kelileh va DemnehPart 11", t.getIdentityKey());
        assertEquals(0L, (long) t.getCrc());
        assertTrue(t.isCurrent());
        // 3141592653 exceeds the int maximum of 2147483647, so the crc has to be held as a long.
        assertEquals(3141592653L, (long) part(0, 1).getCrc());
        assertTrue(part(0, 1).isFavorite());

        JSONObject file = book(0).getJSONArray("files").getJSONObject(0);
        // Without file_size the file id is still read, but the test expects both the playback and
        // identity keys to be empty.
        file.remove("file_size");
        t = new BookTrack(book(0), file);
        assertEquals("1", t.getFileId());
        assertEquals("", t.getPlaybackKey());
        assertEquals("", t.getIdentityKey());

        // With true the divisor is 1000 and the unit kB (1500 / 1000 = 1.5). With false it is 1024
        // and KiB (1536 / 1024 = 1.5). 1000 is below 1024, so it stays in bytes.
        assertEquals("1.5 kB", BookTrack.formatSize(1500, true));
        assertEquals("1.5 KiB", BookTrack.formatSize(1536, false));
        assertEquals("1000 B", BookTrack.formatSize(1000, false));
    }
}
