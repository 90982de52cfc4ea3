/*
 * Fetches config/<name> from the backend on the calling thread and keeps the output.value string
 * in value. On any failure the error is printed and value keeps what it held. get returns this, so
 * the call chains straight into reading value.
 */
package unnamed;

import android.content.Context;

import com.helpers.ConfigClass;

import org.json.JSONObject;

/**
 * Reads a named value from the backend, blocking the calling thread.
 */
public class ApiClient {

    public String value;

    public ApiClient(Context context) {
    }

    public ApiClient get(String name) {
        try {
            value = new JSONObject(ApiRequest.post(ConfigClass.BASE_URL + "config/" + name, null))
                    .getJSONObject("output").getString("value");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
