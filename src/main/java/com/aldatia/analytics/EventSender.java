/*
 * Sends a JSON string by HTTP POST on the AsyncTask thread pool and logs the server's reply back
 * on the UI thread. startTask hands the payload to doInBackground, which returns the reply body or
 * null, and onPostExecute logs that value with the activity's package name.
 */
package com.aldatia.analytics;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Posts one event payload (JSON) to the event backend on a background thread. The reply is only
 * logged; a failed post is not retried.
 */
public class EventSender extends AsyncTask<String, Void, String> {

	public static String eventUrl = "https://api-sdk.gamesdk.example/api/Event/SetEvent";
	private static final String TAG = "AldaTiaEvent";

	private final Activity activity;

	public EventSender(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Uses the thread pool instead of execute(), so several events can be in flight at once
	 * instead of waiting behind one serial worker.
	 */
	public void startTask(String jsonPayload) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonPayload);
	}

	@Override
	protected String doInBackground(String... payloads) {
		// Any failure is caught here and yields null, which onPostExecute then logs as the text
		// null. This covers connecting, writing, and an error status, which makes getInputStream
		// throw.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(eventUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(payloads[0].getBytes(Charset.forName("UTF-8")));
			out.close();

			StringBuilder reply = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			// Lines are joined without separators, so a multi-line reply is logged as one line.
			while ((line = reader.readLine()) != null) {
				reply.append(line);
			}
			reader.close();
			conn.disconnect();
			return reply.toString();
		} catch (Exception e) {
			Log.i(TAG, "send event failed : " + e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String reply) {
		Log.d(TAG, activity.getPackageName() + " event reply : " + reply);
	}
}
