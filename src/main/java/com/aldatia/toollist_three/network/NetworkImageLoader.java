/*
 * Starts an ImageDownloadTask for a view and, when the task returns a bitmap, stores it in the
 * shared MemoryImageCache under its URL before the task sets it on the view.
 */
package com.aldatia.toollist_three.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.aldatia.widget.ImageDownloadTask;

/**
 * Downloads an image into its view in the background and keeps it in the shared memory cache.
 */
public class NetworkImageLoader {

    private MemoryImageCache memoryCache;

    public NetworkImageLoader(Context context, MemoryImageCache memoryCache) {
        this.memoryCache = memoryCache;
    }

    public void download(ImageView imageView, final String url) {
        new ImageDownloadTask(imageView) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Only decoded bitmaps are cached. The super call still runs when the download
                    // fails, and that leaves the view unchanged.
                    memoryCache.put(url, bitmap);
                }
                super.onPostExecute(bitmap);
            }
        }.execute(url);
    }
}
