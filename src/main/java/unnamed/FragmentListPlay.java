/*
 * Fragment that shows a book's parts. forBook stores the given book directly in the holdBook field
 * of a new instance.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.model.HoldBook;

/**
 * The list of a book's parts, for the book it was opened with.
 */
public class FragmentListPlay extends Fragment {

    public HoldBook holdBook;

    public static FragmentListPlay forBook(HoldBook holdBook) {
        FragmentListPlay fragment = new FragmentListPlay();
        fragment.holdBook = holdBook;
        return fragment;
    }
}
