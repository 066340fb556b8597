package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * URL-keyed bitmap cache holding at most 20 entries with least-recently-used eviction. cache and
 * recentKeys must always hold the same keys.
 */
public final class BitmapCache {

    private static BitmapCache instance;
    int maxSize = 20;
    Map cache = new HashMap<String, Bitmap>(maxSize);
    List recentKeys = new ArrayList<String>();

    /**
     * Created lazily without locking, so use it from one thread.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public final void load(String url, ImageView view) {
        if (cache.containsKey(url)) {
            // Move this element to the end of the list
            view.setImageBitmap((Bitmap) cache.get(url));
            recentKeys.remove(url);
            recentKeys.add(url);
        }
        else {
            // On a miss, the task fills both the cache and the view when it completes.
            new ImageDownloadTask(url, view).execute(new Void[0]);
        }
    }
}
