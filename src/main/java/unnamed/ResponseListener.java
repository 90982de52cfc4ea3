/*
 * Callbacks for an ApiRequest answer, always run on the main thread.
 */
package unnamed;

import org.json.JSONObject;

public interface ResponseListener {
    void onSuccessJSONObject(JSONObject jsonObject);

    void onError();
}
