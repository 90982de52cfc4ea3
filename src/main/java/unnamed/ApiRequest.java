/*
 * Sends a form to a backend path. send starts a new thread for each call, which runs the blocking
 * post and parses the answer as JSON. It then posts the outcome to the main looper, where the
 * listener gets either the object or onError.
 */
package unnamed;

import android.content.Context;

import com.helpers.ConfigClass;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A POST to the backend, sent off the main thread; the listener hears the answer on the main
 * thread.
 */
public class ApiRequest {

    /**
     * Read when the answer arrives, not when send is called, so it may be set after send. While it
     * is null the answer is dropped.
     */
    public ResponseListener listener;
    private final String path;

    public ApiRequest(Context context, String path, String key, String cache, boolean showProgress) {
        this.path = path;
    }

    public void send(final String form, boolean showProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure leaves this null and ends in onError: a failed connection, a status
                // other than 200, or a body that is not a JSON object.
                JSONObject answer = null;
                try {
                    answer = new JSONObject(post(ConfigClass.BASE_URL + path, form));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the main-thread runnable can capture it.
                final JSONObject response = answer;
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (response != null) {
                            listener.onSuccessJSONObject(response);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the body of a successful answer and throws on any other.
     */
    static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Without a form, no body is written and the request method stays at its default, GET.
            // Enabling output is what switches it to POST.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
