/*
 * Sends a form-encoded HTTP POST on an AsyncTask background thread and returns the response body
 * as a string. doInBackground takes the URL from the first execute argument and passes it to post.
 * post adds an optional token header, builds key=value pairs from the parameter map and writes
 * them as the body. It returns the body on status 200, "error:" plus the status code for any other
 * status, and null when an exception is thrown.
 */
package com.aldatia.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpPostTask extends AsyncTask {
    Map<String,String> params;
    String token;
    /**
     * A null argument leaves its field null, so post then sends no token header or no body.
     */
    public HttpPostTask(Map<String,String> p,String token){
        if(p!=null){
            this.params=p;
        }
        if(token!=null){
            this.token=token;
        }
    }
    protected Object doInBackground(Object[] objects) {
        // Only the first execute argument is used, and it must be the URL String.
        return post((String) objects[0]);
    }

    /**
     * readLine drops line breaks, so a multi-line body comes back joined into one line; an
     * IOException ends reading and keeps what was read so far.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return sb.toString();
    }

    /**
     * For example "a=1&b=2&" becomes "a=1&b=2"; null, empty, or strings without a trailing '&'
     * come back unchanged.
     */
    private static String stripTrailingAmpersand(String src) {
        if (src == null || src.length() <= 0) {
            return src;
        }
        if (src.charAt(src.length() - 1) == '&') {
            return src.substring(0, src.length() - 1);
        }
        return src;
    }

    protected String post(String... urls) {
        try {

            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Charset", "utf-8");
            connection.setRequestMethod("POST");
            if(token!=null)
                connection.setRequestProperty("token",token);
            // With no params, no body is written and the connection is opened implicitly by
            // getResponseCode.
            if(params!=null) {
                String parameters = "";
                for (String k : params.keySet()) {
                    // Keys are appended as they are and only values are URL-encoded, e.g. {"q":"x
                    // y"} gives "q=x+y&"; the order follows the map's key iteration.
                    parameters += (k + "=" + URLEncoder.encode(params.get(k), "UTF-8") + "&");
                }
                if (! parameters.isEmpty()) {
                    parameters = stripTrailingAmpersand(parameters);
                }
                byte[] bytes = parameters.getBytes(Charset.forName("UTF-8"));
                // The length counts the UTF-8 bytes, not the characters, because non-ASCII text
                // encodes to more bytes than characters.
                connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                connection.connect();
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(bytes);
                wr.flush();
                wr.close();
            }
            int statusCode = connection.getResponseCode();
            // Only 200 counts as success; other 2xx codes also return the "error:" string.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream ist = new BufferedInputStream(connection.getInputStream());
                return readStream(ist);
            } else {
                return "error:"+statusCode;
            }
        }catch (Exception e){
            Log.d("ContentValues", String.valueOf(e.getLocalizedMessage()));
            return null;
        }
    }
}
