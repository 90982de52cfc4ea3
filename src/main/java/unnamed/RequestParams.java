/*
 * Builds an x-www-form-urlencoded body: put appends key=value pairs joined by &, both UTF-8
 * encoded, so put("a b", 1) then put("c", null) gives a+b=1&c=null.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form parameters of a backend request.
 */
public class RequestParams {

    private final StringBuilder form = new StringBuilder();

    public RequestParams put(String key, Object value) throws UnsupportedEncodingException {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        return this;
    }

    public String build() {
        return form.toString();
    }
}
