/*
 * Runs as a foreground service that mirrors AudioPlayer's current track in an ongoing notification
 * and, where the API level allows, in a RemoteControlClient for media-button control. It
 * subscribes to four PlaybackNotifier events in onCreate and drops them in onDestroy. Each event
 * that carries a track rebuilds the notification, and a track change also seeks to that book's
 * saved position. A ringing or off-hook phone and a permanent loss of audio focus pause playback
 * if it is running. The notification buttons only send broadcasts with fixed action strings;
 * whichever receiver listens for those actions performs the command.
 */
package com.briteTec.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.fragmentactivity.MainActivity;
import com.helpers.ConfigClass;

import unnamed.PlayerConstants;
import unnamed.PlaybackNotifier;
import unnamed.PlayerButtonReceiver;
import unnamed.AudioPlayer;
import unnamed.BookTrack;
import unnamed.MainThreadRunner;
import unnamed.R;

public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackNotifier.PlaybackListener {

    /**
     * A one-shot flag: ignoreNextFocusChange sets it, and the next onAudioFocusChange clears it
     * without acting, whatever kind of change arrives.
     */
    private static boolean ignoreFocusChange = false;
    /**
     * True from onCreate to onDestroy: the notification with its close button exists only then.
     */
    public static boolean running = false;
    /**
     * Both values are computed once at class load. Big notification views need API 16 or above,
     * and RemoteControlClient needs API 14 or above.
     */
    private static boolean supportsBigNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    private static boolean supportsRemoteControl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    private AudioManager audioManager;
    /**
     * Created lazily by the first onStartCommand that has a track. It stays null below API 14 or
     * if registration throws, and the metadata and focus handling depend on that.
     */
    private RemoteControlClient remoteClient;
    private PhoneStateListener phoneListener;

    public static void ignoreNextFocusChange() {
        ignoreFocusChange = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        running = true;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // These four subscriptions must match the four removals in onDestroy; otherwise the
        // notifier keeps a reference to a destroyed service.
        PlaybackNotifier.getInstance().addListener(this, PlaybackNotifier.PAUSED);
        PlaybackNotifier.getInstance().addListener(this, PlaybackNotifier.TRACK_CHANGED);
        PlaybackNotifier.getInstance().addListener(this, PlaybackNotifier.PLAYING);
        PlaybackNotifier.getInstance().addListener(this, PlaybackNotifier.TRACK_SWITCH);

        try {
            // Only ringing and off-hook pause playback. A return to idle does nothing, so playback
            // does not resume by itself after a call.
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                            AudioPlayer.getInstance().pause(AudioPlayer.getInstance().getCurrentItem());
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {

                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                            AudioPlayer.getInstance().pause(AudioPlayer.getInstance().getCurrentItem());
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                // Listening stays active until onDestroy replaces it with LISTEN_NONE.
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With no track loaded, the service stops itself on the main thread. It still returns
            // START_STICKY, so the system may start it again, and the same check then repeats.
            if (AudioPlayer.getInstance().getCurrentItem() == null) {
                MainThreadRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            } else {
                final BookTrack item = AudioPlayer.getInstance().getCurrentItem();
                if (supportsRemoteControl) {
                    ComponentName remoteComponentName = new ComponentName(getApplicationContext(), PlayerButtonReceiver.class.getName());
                    try {
                        // The media-button receiver and the client are registered once per service
                        // instance. Later calls only reset the transport flags.
                        if (remoteClient == null) {
                            audioManager.registerMediaButtonEventReceiver(remoteComponentName);
                            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            mediaButtonIntent.setComponent(remoteComponentName);
                            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                            remoteClient = new RemoteControlClient(mediaPendingIntent);
                            audioManager.registerRemoteControlClient(remoteClient);
                        }
                        // Advertises previous, play, play/pause, pause, stop and next to the
                        // system's remote controls.
                        int flag = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
                        remoteClient.setTransportControlFlags(flag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateNotification(item);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a null intent on restart makes no difference here.
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    private void updateNotification(BookTrack item) {
        try {
            String fileTitle = item.getFileTitle();
            String bookName = item.getTitle();
            RemoteViews simpleContentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
            RemoteViews expandedView = null;
            if (supportsBigNotifications) {
                expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_big_notification);
            }
            Intent intent;
            if (!item.isSample()) {
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("book_id", item.getBookId());
                intent.putExtra(PlayerConstants.EXTRA_TRACK_ID, item.getBookId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(this, MainActivity.class);
                intent.putExtra(PlayerConstants.EXTRA_TRACK_ID, item.getPlaybackKey());
            }

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap always opens the latest track.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), PlayerConstants.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.play_icon_player)
                    .setContentTitle(fileTitle).build();
            notification.contentIntent = contentIntent;
            notification.contentView = simpleContentView;
            if (supportsBigNotifications) {
                notification.bigContentView = expandedView;
            }
            setNotificationButtons(simpleContentView);
            if (supportsBigNotifications) {
                setNotificationButtons(expandedView);
            }
            // The target uses notification id 5, the same id as startForeground, so Glide redraws
            // the notification already on screen when the bitmap arrives.
            NotificationTarget imageTargetSimple = new NotificationTarget(getApplicationContext(), simpleContentView, R.id.player_album_art, notification, 5);

            if (!item.isSample()) {
                Glide.with(getApplicationContext()).load(ConfigClass.IMAGE_BASE_URL + item.getImagePath()).asBitmap().into(imageTargetSimple);
            } else {
                Glide.with(getApplicationContext()).load(ConfigClass.IMAGE_BASE_URL + item.findImagePath(getApplicationContext(), item.getBookId())).asBitmap().into(imageTargetSimple);
            }

            if (supportsBigNotifications) {
                NotificationTarget imageTargetBig = new NotificationTarget(getApplicationContext(), expandedView, R.id.player_album_art, notification, 5);
                if (!item.isSample()) {
                    Glide.with(getApplicationContext()).load(ConfigClass.IMAGE_BASE_URL + item.getImagePath()).asBitmap().into(imageTargetBig);
                } else {
                    Glide.with(getApplicationContext()).load(ConfigClass.IMAGE_BASE_URL + item.findImagePath(getApplicationContext(), item.getBookId())).asBitmap().into(imageTargetBig);
                }
            }

            // Only one of play and pause is visible at a time, chosen from AudioPlayer's paused
            // flag when the notification is built.
            if (AudioPlayer.getInstance().isPaused()) {
                notification.contentView.setViewVisibility(R.id.player_pause, View.GONE);
                notification.contentView.setViewVisibility(R.id.player_play, View.VISIBLE);
                if (supportsBigNotifications) {
                    notification.bigContentView.setViewVisibility(R.id.player_pause, View.GONE);
                    notification.bigContentView.setViewVisibility(R.id.player_play, View.VISIBLE);
                }
            } else {
                notification.contentView.setViewVisibility(R.id.player_pause, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.player_play, View.GONE);
                if (supportsBigNotifications) {
                    notification.bigContentView.setViewVisibility(R.id.player_pause, View.VISIBLE);
                    notification.bigContentView.setViewVisibility(R.id.player_play, View.GONE);
                }
            }
            if (supportsBigNotifications) {
                notification.bigContentView.setTextViewText(R.id.player_song_name, fileTitle);
                notification.bigContentView.setTextViewText(R.id.book_name, bookName);
            }
            notification.contentView.setTextViewText(R.id.player_song_name, fileTitle);
            notification.contentView.setTextViewText(R.id.book_name, bookName);

            // The ongoing flag keeps the notification from being swiped away while the service is
            // in the foreground.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(5, notification);

            // Metadata and audio focus are handled only when a remote client exists. Focus is
            // requested again on every update, with this service as the listener.
            if (remoteClient != null) {
                RemoteControlClient.MetadataEditor metadataEditor = remoteClient.editMetadata(true);
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, fileTitle);
                metadataEditor.apply();

                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * All eight PendingIntents use request code 0 but have different actions. Intents that differ
     * in action count as distinct, so the buttons do not overwrite each other's PendingIntent.
     */
    public void setNotificationButtons(RemoteViews view) {
        try {
            Intent previous = new Intent("musicplayer.previous.sampleapp");
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, previousPendingIntent);

            Intent close = new Intent("musicplayer.close.sampleapp");
            PendingIntent closePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, closePendingIntent);

            Intent pause = new Intent("musicplayer.pause.sampleapp");
            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pausePendingIntent);

            Intent next = new Intent("musicplayer.next.sampleapp");
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, nextPendingIntent);

            Intent play = new Intent("musicplayer.play.sampleapp");
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, playPendingIntent);

            Intent down = new Intent("musicplayer.downloading.sampleapp");
            PendingIntent downPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, down, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.waiting, downPendingIntent);

            Intent secNext = new Intent("musicplayer.sec.next.sampleapp");
            PendingIntent secNextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, secNext, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.sec_next, secNextPendingIntent);

            Intent secPrevious = new Intent("musicplayer.sec.previous.sampleapp");
            PendingIntent secPreviousPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, secPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.sec_previous, secPreviousPendingIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        // Focus is abandoned only under the same condition under which it was requested in
        // updateNotification.
        if (remoteClient != null) {
            RemoteControlClient.MetadataEditor metadataEditor = remoteClient.editMetadata(true);
            metadataEditor.clear();
            metadataEditor.apply();

            audioManager.unregisterRemoteControlClient(remoteClient);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getApplicationContext(), PlayerButtonReceiver.class.getName()));
            audioManager.abandonAudioFocus(this);
        }
        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            Log.e("tmessages", e.toString());
        }
        running = false;
        // running is cleared first, and then the close action is broadcast, the same action the
        // notification's close button sends.
        sendBroadcast(new Intent("musicplayer.close.sampleapp"));

        PlaybackNotifier.getInstance().removeListener(this, PlaybackNotifier.PLAYING);
        PlaybackNotifier.getInstance().removeListener(this, PlaybackNotifier.TRACK_SWITCH);
        PlaybackNotifier.getInstance().removeListener(this, PlaybackNotifier.TRACK_CHANGED);
        PlaybackNotifier.getInstance().removeListener(this, PlaybackNotifier.PAUSED);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (ignoreFocusChange) {
            ignoreFocusChange = false;
            return;
        }
        // Only a permanent loss pauses playback. Transient losses and regaining focus change
        // nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                AudioPlayer.getInstance().pause(AudioPlayer.getInstance().getCurrentItem());
            }
        }
    }

    @Override
    public void onTrackUpdated(BookTrack item) {

    }

    @Override
    public void onEvent(int event, BookTrack item) {
        // A null track skips the rebuild, so the notification keeps showing the last track it was
        // given.
        if (event == PlaybackNotifier.PLAYING || event == PlaybackNotifier.TRACK_CHANGED || event == PlaybackNotifier.PAUSED || event == PlaybackNotifier.TRACK_SWITCH) {
            if (item != null) {
                updateNotification(item);
            }
        }

        // On a track change with a track given, playback jumps to the saved position for that book
        // when it is above 0.
        if (event == PlaybackNotifier.TRACK_CHANGED && item != null) {
            // Only a stored value above 0 triggers a seek, and the same stored value is passed to
            // seekToFraction. Failures in the seek are caught so they do not stop event delivery.
            if (ConfigClass.getSavedPosition(getApplicationContext(), item.getBookId()) > 0) {
                try {
                    AudioPlayer.getInstance().seekToFraction(ConfigClass.getSavedPosition(getApplicationContext(), item.getBookId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
