/*
 * An AsyncTask that opens an HTTP connection to the URL in the background, decodes the body into a
 * Bitmap and, back on the UI thread, sets it on the view. Subclasses such as the one in
 * NetworkImageLoader override onPostExecute and call super to keep the view update.
 */
package com.aldatia.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the first URL given to execute and shows it in the ImageView. A failed download leaves
 * the view as it was.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;

    public ImageDownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The limits are 15 s to connect and 15 s per read, so a stalled server ends in the
            // catch and returns null.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.i("ImageDownloadTask", e.toString());
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
