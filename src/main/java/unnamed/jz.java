package unnamed;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.NotificationTarget;

/**
 * Puts a loaded bitmap into a notification's view.
 */
public class jz extends NotificationTarget {

    public jz(Context context, RemoteViews remoteViews, int viewId, Notification notification, int notificationId) {
        super(context, remoteViews, viewId, notification, notificationId);
    }
}
