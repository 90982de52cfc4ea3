/*
 * Hosts the audiobook panel's single child fragment and swaps either a player or a track list into
 * it, keeping the sliding panel in step. openBook compares the requested book with what
 * AudioPlayer holds and with the static playerState, then chooses one of four actions: expand the
 * panel, show the player, ask before switching tracks, or show the list. After that choice it may
 * ask the server for the book's listening status. handleBookStatus turns the reply into dialogs,
 * and one of them can move playback to a position reported by the server. The resumed flag is set
 * by the lifecycle callbacks and keeps the cross-device prompt from appearing while the fragment
 * is not in the foreground.
 */
package com.briteTec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briteTec.slidinguppanelhelper.SlidingUpPanelLayout;
import com.fragmentactivity.MainActivity;
import com.helpers.ConfigClass;
import com.model.HoldBook;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestParams;
import unnamed.ApiRequest;
import unnamed.ResponseListener;
import unnamed.BookPlayDao;
import unnamed.FragmentListPlay;
import unnamed.FragmentPlayer;
import unnamed.PlaybackNotifier;
import unnamed.BookPathUtil;
import unnamed.AudioPlayer;
import unnamed.CustomDialog;
import unnamed.App;
import unnamed.BookTrack;
import unnamed.R;

public class FragmentMainAudioBook extends Fragment {
    /**
     * Static, so every instance shares it. showFragment sets it only for FragmentPlayer and
     * FragmentListPlay, and any other fragment leaves it unchanged. openBook reads it to tell
     * whether the player is already on screen.
     */
    public static FragmentState playerState = FragmentState.none;
    public static String notifyListKey = "notify_list";
    /**
     * True only between onResume and the next onPause or onDestroy. handleBookStatus checks it
     * before offering the cross-device dialog.
     */
    boolean resumed = false;

    /**
     * The context must be a MainActivity and the call must come from a thread with a Looper,
     * because of the casts and the bare Handler constructors. The state and the touch setting
     * change at once. The fragment swap and the panel move are queued for later.
     */
    public static void showFragment(final Context context, final Fragment fragment, boolean expand) {
        if (fragment instanceof FragmentPlayer) {
            playerState = FragmentState.player;
            ((MainActivity) context).slidingUpPanel.setTouchEnabled(true);
        } else if (fragment instanceof FragmentListPlay) {
            ((MainActivity) context).slidingUpPanel.setTouchEnabled(false);
            playerState = FragmentState.listPlay;
        }
        // Posting defers the replace until after the current message, so a transaction is not
        // started in the middle of the caller's own work.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentActivity activity = (FragmentActivity) context;
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.mainFragmentAudioBook, fragment);
                    // commitAllowingStateLoss lets the swap go through even if the activity has
                    // already saved its state, where a plain commit would throw.
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Both branches wait 120 ms, so the panel moves after the replace posted above has run.
        // expand=true opens the panel fully and false collapses it.
        if (expand) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }, 120);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }, 120);
        }

    }

    public enum FragmentState {
        player,
        listPlay,
        none
    }

    public static FragmentMainAudioBook newInstance() {
        return new FragmentMainAudioBook();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts a fixed entry into the bundle before the superclass writes its own state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Resolves the book id to a BookTrack through BookPathUtil, using the hosting activity as
     * context.
     */
    private BookTrack loadBook(String bookId) {
        return BookPathUtil.loadTrack(getActivity(), bookId);
    }

    /**
     * Picks one outcome from the stored track, the player state and the track now in AudioPlayer.
     * It then triggers a status fetch independently of that choice. An empty book id on the loaded
     * track skips the first three branches and always opens the list.
     */
    public void openBook(final HoldBook holdBook) {
        final BookTrack item = loadBook(holdBook.bookId);
        final boolean playing = AudioPlayer.getInstance().isPlaying();
        final BookTrack current = AudioPlayer.getInstance().getCurrentItem();
        // Same playback key while the player fragment is showing: nothing is swapped. After 120 ms
        // the panel expands and the tap either resumes playback or, if audio is already running,
        // opens the list.
        if (current != null && playerState == FragmentState.player && !item.getBookId().isEmpty() && item.getPlaybackKey().equals(current.getPlaybackKey())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    // When nothing is playing, the saved progress is loaded before play so the
                    // same track restarts where it left off.
                    if (!playing) {
                        AudioPlayer.getInstance().loadProgress(App.applicationContext, item.getBookId(), item.getFileId());
                        AudioPlayer.getInstance().play(item, PlaybackNotifier.TRACK_CHANGED);
                    } else {
                        openListPlay(holdBook);
                    }
                }
            }, 120);
        } else if (current != null && playing && playerState != FragmentState.player && !item.getBookId().isEmpty() && item.getPlaybackKey().equals(current.getPlaybackKey())) {
            // Same track already playing but the player fragment is not visible: only the player
            // is shown, expanded, and playback is left alone.
            showFragment(getActivity(), FragmentPlayer.forBook(holdBook), true);
        } else if (!item.getBookId().isEmpty()) {
            // A confirmation is shown only when a different book id is playing. Another part of
            // the same book, or no playback at all, starts immediately and shows the player.
            if (current != null && playing && !item.getBookId().equals(current.getBookId())) {
                confirmTrackChange(holdBook, current);
            } else {
                AudioPlayer.getInstance().loadProgress(App.applicationContext, item.getBookId(), item.getFileId());
                AudioPlayer.getInstance().play(item, PlaybackNotifier.TRACK_CHANGED);
                showFragment(getActivity(), FragmentPlayer.forBook(holdBook), true);
            }
        } else {
            openListPlay(holdBook);
        }


        // Cleared before any fetch. The fetch's success callback sets it back to true, so it stays
        // false for guests, for books already checked, and for failed requests.
        MainActivity.bookStatusLoaded = false;
        if (ConfigClass.isLoggedIn(getActivity()) && !holdBook.statusChecked) {
            fetchBookStatus(getActivity(), holdBook.bookId);
        }

    }

    /**
     * Missing fields take defaults: a null alert becomes "", a null last_index becomes 0, and a
     * null or empty position becomes 0 seconds. Any JSONException stops the whole method before a
     * dialog is shown.
     */
    private void handleBookStatus(JSONObject bookStatus, final Context context) {
        try {
            boolean sameDevice = bookStatus.getBoolean("same_device");
            final String alert = bookStatus.isNull("alert") ? "" : bookStatus.getString("alert");
            final String bookId = bookStatus.getString("book_id");
            // lastIndex is kept as a string because it is appended to the book id to look up the
            // part. For example, book "42" with index 3 gives "423".
            final String lastIndex = String.valueOf(bookStatus.isNull("last_index") ? 0 : bookStatus.getInt("last_index"));
            final int seconds = bookStatus.isNull("position") || bookStatus.getString("position").equals("") ? 0 : Integer.valueOf(bookStatus.getString("position"));

            // Progress comes from another device: offer to continue from its position
            if (!sameDevice && resumed) {
                final CustomDialog dialog = new CustomDialog(context, false, "", alert, "خیر", R.color.blue_v6, "بله", R.color.green_v6);
                dialog.listener = new CustomDialog.ClickListener() {
                    @Override
                    public void onOneClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onTwoClick() {
                        dialog.dismiss();
                        // The dialog's second button applies the server position. The first button
                        // only dismisses it.
                        BookTrack item = BookPlayDao.getInstance(context).findByUniquePartId(bookId + lastIndex);
                        if (item != null) {
                            int totalLength = 0;

                            try {
                                // A duration that cannot be parsed is treated as 0, and that skips
                                // the whole update below.
                                totalLength = Integer.parseInt(item.getDuration());
                            } catch (Exception e) {
                                totalLength = 0;
                            }

                            if (totalLength != 0) {
                                // This is integer division before the float conversion. For
                                // example, 95 s of 600 gives 9500/600 = 15, so the position is
                                // stored as 0.15.
                                float perc = (seconds * 100 / totalLength);
                                item.setSeconds(seconds);
                                item.setPosition(perc / 100);
                                BookPlayDao.getInstance(context).updatePlayProgress(item);

                                // All three branches call play and then loadProgress. They differ
                                // only in that when the same track is already current, the cached
                                // track in BookPathUtil is cleared first.
                                if (AudioPlayer.getInstance().getCurrentItem() == null) {
                                    AudioPlayer.getInstance().play(item, PlaybackNotifier.TRACK_CHANGED);
                                    AudioPlayer.getInstance().loadProgress(App.applicationContext, item.getBookId(), item.getFileId());
                                } else if (AudioPlayer.getInstance().getCurrentItem() != null && !AudioPlayer.getInstance().getCurrentItem().getPlaybackKey().equals(item.getPlaybackKey())) {
                                    AudioPlayer.getInstance().play(item, PlaybackNotifier.TRACK_CHANGED);
                                    AudioPlayer.getInstance().loadProgress(App.applicationContext, item.getBookId(), item.getFileId());
                                } else {
                                    BookPathUtil.cachedTrack = null;
                                    AudioPlayer.getInstance().play(item, PlaybackNotifier.TRACK_CHANGED);
                                    AudioPlayer.getInstance().loadProgress(App.applicationContext, item.getBookId(), item.getFileId());
                                }
                            }
                        }
                    }
                };
                dialog.show();
            }

            // On the same device, a non-empty alert is shown as a one-button notice. The second
            // button has no label and does nothing.
            if (sameDevice && !alert.equals("")) {
                final CustomDialog dialog = new CustomDialog(context, false, "", alert, "باشه", R.color.green_v6, "", R.color.white);
                dialog.listener = new CustomDialog.ClickListener() {
                    @Override
                    public void onOneClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onTwoClick() {

                    }
                };
                dialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the book as unchecked, then sends the request. A successful reply marks it checked,
     * raises MainActivity.bookStatusLoaded and, only when output.result is true, hands BookStatus
     * to handleBookStatus. Errors are ignored, so the book stays unchecked and a later openBook
     * asks again.
     */
    public void fetchBookStatus(final Context context, final String bookId) {
        try {
            RequestParams params = new RequestParams();
            params.put("session", ConfigClass.getSession(context))
                    .put("book_id", bookId);
            // The book id appears both in the URL path and in the body parameters, next to the
            // stored session.
            ApiRequest request = new ApiRequest(context, String.format("user/book/%s/stat/get", bookId), "nokey", "nocache", false);
            request.listener = new ResponseListener() {

                @Override
                public void onSuccessJSONObject(JSONObject response) {
                    try {
                        JSONObject output = response.getJSONObject("output");
                        JSONObject bookStatus = output.getJSONObject("BookStatus");
                        boolean result = output.getBoolean("result");
                        MainActivity.bookStatusLoaded = true;
                        HoldBook.setStatusChecked(context, bookId, true);
                        if (result) {
                            handleBookStatus(bookStatus, context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError() {

                }
            };
            // The unchecked mark is written before send, so a reply that arrives first cannot be
            // overwritten by this line.
            HoldBook.setStatusChecked(context, bookId, false);
            request.send(params.build(), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * item is the track that is currently playing. The second button switches to the tapped book,
     * and the first button shows that book's list without touching playback.
     */
    private void confirmTrackChange(final HoldBook holdBook, final BookTrack item) {
        final CustomDialog dialog = new CustomDialog(getActivity(), true
                , getResources().getString(R.string.change_play_track), ""
                , getResources().getString(R.string.no), R.color.gray_v6, getResources().getString(R.string.yes), R.color.green_v6);
        dialog.listener = new CustomDialog.ClickListener() {
            @Override
            public void onOneClick() {
                openListPlay(holdBook);
                dialog.dismiss();
            }

            @Override
            public void onTwoClick() {
                // The tapped book is loaded again here rather than reusing a value captured
                // earlier, so the choice reflects the stored state at the moment of the click.
                BookTrack newItem = loadBook(holdBook.bookId);
                // The new track is set first, which releases the old player without persisting;
                // the old one's stats are then reported, its progress saved and its position
                // stored, and the new one is prepared last.
                AudioPlayer.getInstance().play(newItem, PlaybackNotifier.TRACK_CHANGED);
                if (item != null) {

                    AudioPlayer.getInstance().reportProgress(App.applicationContext, item);
                    AudioPlayer.getInstance().saveItem(getActivity(), item);
                    BookPathUtil.storeProgress(getActivity(), item);

                }
                // The new track's progress is loaded only after the old track has been saved.
                AudioPlayer.getInstance().loadProgress(App.applicationContext, newItem.getBookId(), newItem.getFileId());
                showFragment(getActivity(), FragmentPlayer.forBook(holdBook), true);
                dialog.dismiss();
            }
        };
        dialog.show();

    }

    /**
     * Always shows a fresh player, expanded or collapsed.
     */
    public void setPanelExpanded(boolean expand) {
        showFragment(getActivity(), FragmentPlayer.newInstance(), expand);
    }

    public void openListPlay(HoldBook holdBook) {
        showFragment(getActivity(), FragmentListPlay.forBook(holdBook), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // resumed is cleared here as well as in onPause, so the flag is false once the fragment is
        // gone.
        resumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent. The fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_main_audio_book, null);
    }
}
