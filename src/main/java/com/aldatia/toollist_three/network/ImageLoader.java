/*
 * Shows a URL's image in an ImageView, taking the bitmap from the in-memory cache when it is there
 * and otherwise handing the view and URL to NetworkImageLoader, which shares that same cache.
 */
package com.aldatia.toollist_three.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

public class ImageLoader {

    private MemoryImageCache memoryCache;
    private NetworkImageLoader downloader;
    private Context context;

    public ImageLoader(Context context){
        this.context = context;
        memoryCache = new MemoryImageCache();
        downloader = new NetworkImageLoader(context, memoryCache);
    }

    public void loadImage(ImageView imageView, String url){
        Bitmap cachedImage = memoryCache.get(url);
        if(cachedImage != null){
            imageView.setImageBitmap(cachedImage);
            Log.d("abc", "從內存獲取圖片");
        }else{
            downloader.download(imageView, url);
        }

    }
}
