/*
 * Holds one playable part (file) of a book, filled either through setters or from two JSON
 * objects: one for the book and one for the file. The JSON constructor derives playbackKey, which
 * AudioPlayer compares to tell tracks apart, and identityKey. During playback, position holds
 * progress as a fraction of the file and seconds holds the whole seconds heard. formatSize and
 * findImagePath are helpers that do not depend on the instance's own fields.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class BookTrack {

    /**
     * AudioPlayer also writes the buffering percentage here just before each BUFFERING event.
     */
    private int rowId;
    private String imagePath = "";
    private int sortOrder = 0;
    /**
     * AudioPlayer reads this through getIndex() as the part's position in BookPathUtil.queue.
     */
    private int index = 0;
    private long fileSize;
    private String bookId = "";
    private String title = "";
    private String fileName = "";
    private String fileTitle = "";
    private String fileId = "";
    private String fileUrl = "";
    private String extraInfo = "";
    /**
     * Set to 0 when the JSON reports the text "null".
     */
    private Long crc = 0L;
    /**
     * Kept as a string; AudioPlayer parses it as an integer when summing book progress.
     */
    private String duration = "";
    private String streamUrl = "";
    /**
     * During playback this is a fraction of the file, from 0 to 1, which AudioPlayer multiplies by
     * the duration to seek.
     */
    private float position = 0f;
    private int seconds = 0;
    private boolean currentFile = false;
    private boolean favorite = false;
    private boolean sample = false;
    private String sectionNo = "";
    private int current = -1;
    private String narrator = "";
    private String author = "";
    private String identityKey = "";
    private String playbackKey = "";

    public BookTrack() {
        // default
    }

    /**
     * Any missing or malformed key stops parsing at that point. Fields already read keep their
     * values and the rest keep their defaults, including empty playbackKey and identityKey, since
     * both are derived last.
     */
    public BookTrack(JSONObject parentJson, JSONObject fileJson) {
        try {
            title = parentJson.getString("title");
            bookId = parentJson.getString("id");
            narrator = parentJson.getString("narrator");
            author = parentJson.getString("author");

            fileId = fileJson.getString("file_id");
            fileTitle = fileJson.getString("title");

            fileUrl = fileJson.getString("file_url");
            duration = fileJson.getString("duration");

            // crc arrives as a string: the literal text "null" maps to 0, and any other value must
            // parse as a long or parsing stops here.
            if (!fileJson.getString("crc").equals("null")) {
                crc = Long.valueOf(fileJson.getString("crc"));
            } else {
                crc = 0L;
            }

            // The JSON position is read as an integer and widened to a float.
            position = fileJson.getInt("position");
            currentFile = fileJson.getInt("is_current") == 1;
            sample = fileJson.getInt("is_sample") == 1;
            // Only the exact string "true" marks a favorite.
            favorite = fileJson.getString("is_fav").equals("true");
            sectionNo = fileJson.getString("section_no");

            fileSize = fileJson.getLong("file_size");

            // The keys are plain concatenations with no separator: book "12" and file "34" give
            // the playbackKey "1234".
            playbackKey = bookId + fileId;
            identityKey = title + fileTitle + fileId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a human-readable size in SI (1000) or binary (1024) units. exp is the largest power
     * of the unit not above bytes: 1536 in binary gives exp 1, prefix "Ki" and "1.5 KiB"; 1500000
     * in SI gives exp 2 and "1.5 MB". Values below one unit print as plain bytes.
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Looks up a named value through ApiClient and returns its value field.
     */
    public String readConfig(Context context, String name) {
        return new ApiClient(context).get(name).value;
    }

    /**
     * The book's image, from the first of its stored parts that has one; empty when none has.
     */
    public String findImagePath(Context context, String bookId) {
        for (BookTrack part : BookPlayDao.getInstance(context).getByBookId(bookId)) {
            if (!TextUtils.isEmpty(part.getImagePath())) {
                return part.getImagePath();
            }
        }
        return "";
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getIdentityKey() {
        return identityKey;
    }

    public void setIdentityKey(String identityKey) {
        this.identityKey = identityKey;
    }

    public String getPlaybackKey() {
        return playbackKey;
    }

    public void setPlaybackKey(String playbackKey) {
        this.playbackKey = playbackKey;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public String getSectionNo() {
        return sectionNo;
    }

    public void setSectionNo(String sectionNo) {
        this.sectionNo = sectionNo;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public Long getCrc() {
        return crc;
    }

    public void setCrc(Long crc) {
        this.crc = crc;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isCurrent() {
        return currentFile;
    }

    public void setCurrent(boolean current) {
        this.currentFile = current;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
