/*
 * Fetches bitmaps from URLs on a bounded worker pool and hands each result back on the main thread
 * through one listener. loadImage queues a download; the worker decodes the stream and posts the
 * callback to a main-looper Handler. The caller's index and table pass through unchanged, so the
 * listener can tell requests apart.
 */
package com.aldatia.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on a fixed thread pool and reports each one on the UI thread, with the index
 * and table it was asked for: status 1 and the bitmap, or status 0 and null on failure.
 */
public class AsyncImageLoader {

	private final ExecutorService executor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LoadListener loadListener = null;

	public interface LoadListener {
		void onLoaded(int status, int index, int table, Bitmap bitmap);
	}

	public AsyncImageLoader(int poolSize) {
		executor = Executors.newFixedThreadPool(poolSize);
	}

	public void setLoadListener(LoadListener listener) {
		this.loadListener = listener;
	}

	public void loadImage(final int index, final int table, final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					InputStream input = connection.getInputStream();
					// decodeStream returns null for data that is not an image, which is then
					// reported as status 0, the same as a network error.
					bitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
				} catch (Exception e) {
					Log.d("AsyncImageLoader", url + " : " + e.toString());
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is read only when the callback runs, so one set or cleared
						// after loadImage still counts; with none set, the result is dropped.
						if (loadListener != null) {
							loadListener.onLoaded(result != null ? 1 : 0, index, table, result);
						}
					}
				});
			}
		});
	}
}
