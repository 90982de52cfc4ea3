/*
 * Inflates the layout that holds the sliding panel and puts a new audio book fragment into the
 * panel's container. It then opens the book whose id the launching intent carries under book_id,
 * if there is one.
 */
package com.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.briteTec.fragments.FragmentMainAudioBook;
import com.briteTec.slidinguppanelhelper.SlidingUpPanelLayout;
import com.model.HoldBook;

import unnamed.R;

/**
 * The app's start: the sliding panel with the audio book screens, opening the book that its
 * intent names.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Shared across the app; AppTestBase sets it back to false before each test.
     */
    public static boolean bookStatusLoaded = false;
    public SlidingUpPanelLayout slidingUpPanel;
    private FragmentMainAudioBook audioBook;

    /**
     * True only when an active network exists and reports itself connected. A missing connectivity
     * service or no active network gives false.
     */
    public static boolean isOnline(Context context, boolean report) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        slidingUpPanel = findViewById(R.id.slidingUpPanel);
        audioBook = FragmentMainAudioBook.newInstance();
        // commitNow attaches the fragment at once, so openBook below can hand it a book during the
        // same onCreate.
        getSupportFragmentManager().beginTransaction().replace(R.id.audioBookPanel, audioBook).commitNow();
        openBook(getIntent());
    }

    private void openBook(Intent intent) {
        String bookId = intent.getStringExtra("book_id");
        if (bookId != null) {
            audioBook.openBook(HoldBook.get(this, bookId));
        }
    }
}
