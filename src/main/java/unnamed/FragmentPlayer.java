/*
 * Player screen fragment. forBook builds it with newInstance and then sets holdBook, which
 * newInstance alone leaves null.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.model.HoldBook;

/**
 * The player screen, for the book it was opened with.
 */
public class FragmentPlayer extends Fragment {

    public HoldBook holdBook;

    public static FragmentPlayer newInstance() {
        return new FragmentPlayer();
    }

    public static FragmentPlayer forBook(HoldBook holdBook) {
        FragmentPlayer fragment = newInstance();
        fragment.holdBook = holdBook;
        return fragment;
    }
}
