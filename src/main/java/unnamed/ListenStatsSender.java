/*
 * Collects one listening report through its setters. send then turns it into a form with the
 * current session and posts it to user/listen/stats on a background thread. No listener is set, so
 * the answer goes unseen.
 */
package unnamed;

import android.content.Context;

import com.helpers.ConfigClass;

/**
 * A listening report: which book, whether a sample, and from where to where it was heard.
 */
public class ListenStatsSender {

    private String listenId;
    private boolean sample;
    private float startPercent;
    private float endPercent;
    private long startTime;
    private long endTime;

    public void setListenId(String listenId) {
        this.listenId = listenId;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public void setStartPercent(float startPercent) {
        this.startPercent = startPercent;
    }

    public void setEndPercent(float endPercent) {
        this.endPercent = endPercent;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public static void send(Context context, ListenStatsSender message) {
        try {
            RequestParams params = new RequestParams();
            // Values become text through String.valueOf. A sample gives is_sample=1, a float 0.5
            // gives 0.5, the times go as plain long numbers, and a missing session sends an empty
            // string.
            params.put("session", ConfigClass.getSession(context))
                    .put("listen_id", message.listenId)
                    .put("is_sample", message.sample ? 1 : 0)
                    .put("start_percent", message.startPercent)
                    .put("end_percent", message.endPercent)
                    .put("start_time", message.startTime)
                    .put("end_time", message.endTime);
            new ApiRequest(context, "user/listen/stats", "", "", false).send(params.build(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
