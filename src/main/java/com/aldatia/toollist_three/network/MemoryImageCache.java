/*
 * Keeps bitmaps in an LRU cache keyed by URL; NetworkImageLoader puts each downloaded image here,
 * and other code reads them back with get.
 */
package com.aldatia.toollist_three.network;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by URL, sized in KB to an eighth of the maximum heap. get returns null on
 * a miss.
 */
public class MemoryImageCache {

    private LruCache<String, Bitmap> cache;

    public MemoryImageCache() {
        // The heap limit is converted to KB so the capacity and sizeOf use the same unit: a 256 MB
        // heap gives 262144 KB, so the cache holds 32768 KB of bitmaps.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(String url) {
        return url == null ? null : cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
