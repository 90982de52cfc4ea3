package unnamed;

import android.content.Context;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;

/**
 * The image loader under its short names: b is Glide.with, a(url) load, j asBitmap, a(target) into.
 */
public class dc {

    private final RequestManager manager;
    private GenericRequestBuilder request;

    private dc(RequestManager manager) {
        this.manager = manager;
    }

    public static dc b(Context context) {
        return new dc(Glide.with(context));
    }

    public dc a(String url) {
        request = manager.load(url);
        return this;
    }

    public dc j() {
        request = ((DrawableTypeRequest<?>) request).asBitmap();
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Target> T a(T target) {
        return (T) request.into(target);
    }
}
