package com.lanvobex.audioplayer;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Scans the activity's filePath once, using and clearing the activity's mScanner.
 */
final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final EditTagActivity activity;

    MediaScanClient(EditTagActivity a) {
        activity = a;
    }


    @Override
    public final void onMediaScannerConnected() {
        // mScanner is null once the activity was destroyed, so no scan starts then.
        if (activity.mScanner != null) {
            try {
                activity.mScanner.scanFile(activity.filePath, null);
            } catch (Exception e) {
                Log.e(EditTagActivity.TAG2, "failed to scan", e);
            }
        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // One scan per connection; disconnecting here releases it.
        if (activity.mScanner != null) {
            activity.mScanner.disconnect();
            activity.mScanner = null;
        }
    }
}
