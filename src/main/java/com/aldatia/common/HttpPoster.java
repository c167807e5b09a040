/*
 * Sends a form-encoded HTTP POST built from a string map and reads the whole reply as text. post
 * opens the connection, writes the encoded parameters as the body, and reads the response line by
 * line. It returns a two-element array holding a status string and the body.
 */
package com.aldatia.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * HTTP POST 參數集合並執行
 */
public class HttpPoster {
	private final String tag = "NPPostLog";

	public String[] post(String targeturl, Map<String, String> paramData, int timeout) throws IOException {
		Log.i(tag, "targeturl = " + targeturl);
		String responseString = "";

		URL url = new URL(targeturl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A timeout of -1 leaves the connection's default timeouts; any other value sets both the
		// connect and the read timeout in milliseconds.
		if (timeout != -1) {
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
		}
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("charset", "utf-8");

		String dataCombinedString = "";
		// Only values are URL-encoded; keys are used as given, and pair order follows the map's
		// iteration. For {a: "x y"} the loop builds "a=x+y&", and the trailing "&" is cut below.
		for (String key : paramData.keySet()) {
			String value = paramData.get(key);
			DebugLog.debug(tag, "參數: KEY = " + key + " , Value = " + value);

			String keyAndValue = key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
			dataCombinedString += keyAndValue;
		}
		if (!dataCombinedString.isEmpty()) {
			dataCombinedString = trimTrailingAmpersand(dataCombinedString);
		}

		byte[] postData = dataCombinedString.getBytes(Charset.forName("UTF-8"));
		int postDataLength = postData.length;
		conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
		conn.connect();

		// WRITE PARAMETER
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.write(postData);
		wr.flush();
		wr.close();

		// READ RESPONSE
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line;
		while ((line = rd.readLine()) != null) {
			// Each line gets "\n" appended back, so a body "ok" is returned as "ok\n".
			responseString = responseString + line + "\n";
		}

		rd.close();
		conn.disconnect();

		String[] results;
		// The response code is never read. "200" here only means the body was non-empty, and an
		// empty body gives "-100000".
		if (!responseString.equals("")) {
			results = new String[] { "200", responseString };
		} else {
			results = new String[] { "-100000", "" };
		}

		rd.close();
		conn.disconnect();

		return results;
	}

	private static String trimTrailingAmpersand(String string) {
		if ((string != null) && (string.length() > 0) && (string.charAt(string.length() - 1) == '&')) {
			string = string.substring(0, string.length() - 1);
		}
		return string;
	}
}
