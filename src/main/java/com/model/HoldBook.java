/*
 * Keeps each held book's status as four booleans in the hold_books preferences, under keys made of
 * the book id plus a suffix such as _reading. get rebuilds an object from those keys, and the
 * static setters write them without needing an instance.
 */
package com.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A book the user holds, stored per book id.
 */
public class HoldBook {

    public String bookId;
    public boolean statusChecked;
    public boolean reading;
    public boolean finished;
    public boolean archived;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hold_books", Context.MODE_PRIVATE);
    }

    /**
     * The book as stored; a book never stored has every flag false.
     */
    public static HoldBook get(Context context, String bookId) {
        SharedPreferences prefs = prefs(context);
        HoldBook book = new HoldBook();
        book.bookId = bookId;
        // Each flag is read from its own key, so a flag never written reads false even when the
        // others were stored.
        book.statusChecked = prefs.getBoolean(bookId + "_statusChecked", false);
        book.reading = prefs.getBoolean(bookId + "_reading", false);
        book.finished = prefs.getBoolean(bookId + "_finished", false);
        book.archived = prefs.getBoolean(bookId + "_archived", false);
        return book;
    }

    public static void setStatusChecked(Context context, String bookId, boolean statusChecked) {
        prefs(context).edit().putBoolean(bookId + "_statusChecked", statusChecked).apply();
    }

    /**
     * All three flags go into one edit, so readers see them change together. apply updates memory
     * at once and writes to disk later.
     */
    public static void update(Context context, String bookId, boolean reading, boolean finished, boolean archived) {
        prefs(context).edit().putBoolean(bookId + "_reading", reading)
                .putBoolean(bookId + "_finished", finished)
                .putBoolean(bookId + "_archived", archived).apply();
    }
}
