/*
 * Builds a dialog without a title from dialog_custom and fills its four text views through bind,
 * which hides any view whose text is empty. Both buttons pass clicks to the listener field, which
 * is read at click time, so it can be set after construction. A click does not dismiss the dialog
 * by itself.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a message and up to two buttons; an empty text hides its view.
 */
public class CustomDialog extends Dialog {

    public ClickListener listener;

    public interface ClickListener {
        void onOneClick();

        void onTwoClick();
    }

    public CustomDialog(Context context, boolean cancelable, String title, String message,
                        String textOne, int colorOne, String textTwo, int colorTwo) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        setCancelable(cancelable);
        bind(R.id.dialog_title, title, 0);
        bind(R.id.dialog_message, message, 0);
        bind(R.id.dialog_button_one, textOne, colorOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOneClick();
                }
            }
        });
        bind(R.id.dialog_button_two, textTwo, colorTwo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTwoClick();
                }
            }
        });
    }

    /**
     * A colorId of 0 leaves the background as it is. text must not be null, since isEmpty is
     * called on it.
     */
    private TextView bind(int viewId, String text, int colorId) {
        TextView view = findViewById(viewId);
        view.setText(text);
        if (colorId != 0) {
            view.setBackgroundColor(getContext().getResources().getColor(colorId));
        }
        if (text.isEmpty()) {
            view.setVisibility(View.GONE);
        }
        return view;
    }
}
