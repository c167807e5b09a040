/*
 * Blocking HTTP helpers that return the response body as text. Each line of the body gets a
 * newline appended. Both GET and POST rewrite https to http when LoginManager2.enabled is false.
 * Network calls like these must run off Android's main thread. A non-success status makes
 * getInputStream throw IOException, which propagates to the caller.
 */
package com.aldatia.niceplaygb;

import android.util.Log;

import com.aldatia.login.LoginManager2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

public class HttpUtil {


    public static String httpGet(String _targetUrl) throws IOException {
        Log.i(HttpUtil.class.getName(), "httpGet start");

        String httpsPrefix = "https";
        String targetUrl = _targetUrl;


        if (!LoginManager2.enabled) {
            if (targetUrl.contains(httpsPrefix)) {
                targetUrl = _targetUrl.replace(httpsPrefix, "http");
            }
        }

        URL localUrl = new URL(targetUrl);

        String resultData = "";

        HttpURLConnection conn = (HttpURLConnection) localUrl.openConnection();
        conn.setRequestMethod("GET");


        InputStreamReader in = new InputStreamReader(conn.getInputStream());


        BufferedReader buff = new BufferedReader(in);

        String line = "";

        // Every line gets "\n" appended, so a non-empty body always ends in a newline. JSONObject
        // ignores that trailing whitespace.
        do {
            line = buff.readLine();
            if (line != null) {
                resultData += line + "\n";
            }
        } while (line != null);

        if (resultData.equals("")) {
            resultData = "";
        }

        in.close();

        conn.disconnect();

        conn.disconnect();

        return resultData;

    }


    public static String[] httpPost(String _targetUrl, Map<String, String> params)
            throws IOException {
        String httpsPrefix = "https";
        String targetUrl = _targetUrl;
        if (!LoginManager2.enabled) {
            if (targetUrl.contains(httpsPrefix)) {
                targetUrl = _targetUrl.replace(httpsPrefix, "http");
            }
        }


        Log.i(HttpUtil.class.getName(), "httpPost start");
        DebugLog.logInfo("targeturl "+ targetUrl);

        URL localUrl = new URL(targetUrl);

        String resultData = "";
        HttpURLConnection conn = (HttpURLConnection) localUrl
                .openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);


        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");


        // Ten-second connect and read timeouts; httpGet sets none and uses the defaults.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);


        // Keys are sent raw and values are URL-encoded as UTF-8. For example, {a: "x y"} becomes
        // "a=x+y&" before the trailing ampersand is stripped. A null value makes URLEncoder throw.
        String _params = "";
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = params.get(key);


            value = URLEncoder.encode(value, "UTF-8");
            String temp = key + "=" + value + "&";
            _params += temp;
        }

        if (!_params.isEmpty()) {
            _params = stripTrailingAmpersand(_params);
        }

        // Content-Length must match the exact UTF-8 byte count written below.
        byte[] bytes = _params.getBytes(Charset.forName("UTF-8"));

        // 设置URL请求长度
        conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));

        conn.connect();

        DataOutputStream outputStream = new DataOutputStream(
                conn.getOutputStream());

        outputStream.write(bytes);
        outputStream.flush();
        outputStream.close();

        BufferedReader buff = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String line = "";
        do {
            line = buff.readLine();
            if (line != null) {
                resultData += line + "\n";
                DebugLog.logDebug("resultData = " + resultData);
            }
        } while (line != null);

        String[] temp;

        buff.close();

        conn.disconnect();

        // The first element is "200" when any body came back and "-100000" for an empty body. It
        // is not read from the actual HTTP status.
        if (!resultData.equals("")) {
            temp = new String[] { "200", resultData };
        } else {
            resultData = "";
            temp = new String[] { "-100000", resultData };
        }

        buff.close();

        conn.disconnect();

        return temp;
    }

    /**
     * Removes a single trailing '&'. Null or empty input is returned unchanged.
     */
    private static String stripTrailingAmpersand(String str) {
        if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == '&') {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

}
