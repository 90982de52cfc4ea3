package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlaybackSmokeTest extends AppTestBase {
    @Test
    public void streamedPartPlays() throws Exception {
        java.util.List<BookTrack> parts = storeBook(0);
        java.util.List<Integer> events = record(PlaybackNotifier.LOADING, PlaybackNotifier.PLAYING, PlaybackNotifier.TRACK_CHANGED);
        BookTrack track = BookPathUtil.loadTrack(context, "42");
        AudioPlayer.getInstance().play(track, PlaybackNotifier.TRACK_CHANGED);
        waitFor(() -> AudioPlayer.getInstance().isPlaying());
        run(2000);
        assertEquals(java.util.Arrays.asList(PlaybackNotifier.LOADING, PlaybackNotifier.PLAYING, PlaybackNotifier.TRACK_CHANGED), events);
        assertTrue(track.getSeconds() >= 1);
    }
}
