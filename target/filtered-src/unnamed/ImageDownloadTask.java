package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public final class ImageDownloadTask extends AsyncTask {

    private ImageView imageView;
    private final String url;

    public ImageDownloadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
        // Clears the view at once so the previous image is not shown while the download runs.
        imageView.setImageBitmap(null);
    }

    @Override
    protected final Object doInBackground(Object[] arrayOfVoid) {
        return downloadBitmap();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap) result;
        BitmapCache bitmapCache = BitmapCache.getInstance();
        // Entries are keyed by URL. A failed download stores null and leaves the view empty.
        if (bitmapCache.cache.containsKey(url)) {
            // Replace the entry and mark it as most recently used
            bitmapCache.cache.put(url, bitmap);
            bitmapCache.recentKeys.remove(url);
            bitmapCache.recentKeys.add(url);
        }
        else {
            // Evict the least recently used entry when the cache is full
            if (bitmapCache.cache.size() == bitmapCache.maxSize) {
                String oldestKey = (String) bitmapCache.recentKeys.get(0);
                bitmapCache.cache.remove(oldestKey);
                bitmapCache.recentKeys.remove(0);
            }
            bitmapCache.cache.put(url, bitmap);
            bitmapCache.recentKeys.add(url);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Returns null on any failure. The stream is closed either way, and errors from close are
     * ignored.
     */
    private Bitmap downloadBitmap() {
        Bitmap bitmap = null;
        InputStream inputstream = null;
        try {
            inputstream = (new URL(url)).openStream();
            bitmap = BitmapFactory.decodeStream(inputstream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                }
                catch (Exception exception1) {}
            }
        }

        return bitmap;
    }
}
