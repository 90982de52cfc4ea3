/*
 * Turns two kinds of broadcast into player calls. Media button intents are first mapped to one of
 * the player's action strings, and any other intent is used by its own action. The chain of string
 * comparisons then calls the matching AudioPlayer method; an action that matches none does
 * nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.briteTec.manager.AudioPlayerService;

/**
 * Hands the notification's buttons and the media keys on to the player.
 */
public class PlayerButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key press is handled, so the release that follows each press does not act a
            // second time.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Headset hook and play/pause toggle according to the player's current state.
                    action = AudioPlayer.getInstance().isPlaying() ? "musicplayer.pause.sampleapp" : "musicplayer.play.sampleapp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = "musicplayer.play.sampleapp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "musicplayer.pause.sampleapp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "musicplayer.next.sampleapp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "musicplayer.previous.sampleapp";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = "musicplayer.close.sampleapp";
                    break;
                default:
                    // Other keys return here instead of reaching the action checks.
                    return;
            }
        }
        AudioPlayer player = AudioPlayer.getInstance();
        if ("musicplayer.previous.sampleapp".equals(action)) {
            player.playPrevious();
        } else if ("musicplayer.next.sampleapp".equals(action)) {
            player.playNext();
        } else if ("musicplayer.pause.sampleapp".equals(action)) {
            player.pause(player.getCurrentItem());
        } else if ("musicplayer.play.sampleapp".equals(action)) {
            player.resume(player.getCurrentItem());
        } else if ("musicplayer.sec.next.sampleapp".equals(action)) {
            player.seekForward();
        } else if ("musicplayer.sec.previous.sampleapp".equals(action)) {
            player.seekBackward();
        } else if ("musicplayer.close.sampleapp".equals(action) && AudioPlayerService.running) {
            // The service's onDestroy sends close again once it is gone: that one is not acted on.
            player.stopPlayback(context, false, true);
        }
    }
}
