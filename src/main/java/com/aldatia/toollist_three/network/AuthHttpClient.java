/*
 * Runs a login request against a remote member service and reports the outcome through a
 * ResultCallback. login checks the app credentials and the network, builds the form fields and a
 * signature, then looks up the advertising ID on a background task. That result reaches
 * advertIdHandler, which calls startLogin to add DeviceID and post on a new thread. postRequest
 * turns the HTTP outcome into a coded Message for resultHandler, which parses the reply or reports
 * an error code. Both handlers use the no-argument Handler constructor, so the object must be
 * built on a thread with a Looper, and setCallback must precede login.
 */
package com.aldatia.toollist_three.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AuthHttpClient {
    final String logTag = "NPhttpLog";
    /**
     * Static, so every instance shares it: the worker thread sets it true just before the POST and
     * back to false once postRequest finishes, whether the request succeeded or threw.
     */
    public static boolean inProgress = false;
    private Activity activity;
    private Activity currentActivity = null;
    private ResultCallback callback;
    /**
     * Request form fields; login replaces the map on each call, startLogin adds DeviceID on the
     * main thread, and the worker thread then reads it while encoding the body.
     */
    private Map<String, String> params = null;

    /**
     * Receives the worker thread's Message on the constructing thread's Looper and maps its Code:
     * 1 passes the response body to handleResponse, 2 reports -1001 with the status text, 3
     * reports -1000, and any other value -100099.
     */
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            String responseReceived;
            String result;
            String exception;
            switch (msg.getData().getInt("Code")) {
                case 1:
                    responseReceived = msg.getData().getString("ToolValue");
                    Log.i(logTag, "cmdstr = " + responseReceived);
                    try {
                        handleResponse(responseReceived);
                        System.out.println("getDtaFromJSON--------");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    result = msg.getData().getString("ToolStatusCode");
                    // Example: an empty response body gives the marker -100000 in httpPost, so the
                    // text passed here is "ServerHttpStatusError : -100000".
                    callback.onResult(-1001, result, "");
                    break;
                case 3:
                    exception = msg.getData().getString("ToolException");
                    callback.onResult(-1000, exception, "");
                    break;
                default:
                    callback.onResult(-100099, "error","");
            }
        }
    };


    /**
     * The activity supplies the package name sent with the request and the connectivity service
     * used by isNetworkAvailable.
     */
    public AuthHttpClient(Activity activity) {
        this.activity = activity;
        Log.i(logTag, "deviceIdTask.execute()");
    }

    private String getAppPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * code is -501, -500, -1000, -1001, -1002 or -100099 for local failures, otherwise the
     * server's Status value; responseData holds the raw JSON only in that server case and is empty
     * otherwise.
     */
    public interface ResultCallback {
        void onResult(int code, String response, String responseData);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns right after scheduling work, and the outcome arrives later through the callback.
     * openID, openIDChannel and NPUID must not be null, since each is compared with the empty
     * string.
     */
    public void login(final Activity loginActivity, String openID, String openIDChannel, String NPUID) {
        currentActivity =loginActivity;
        // Credential and network failures are reported synchronously, before any parameters are
        // built or threads started.
        if (!hasValidAppCredentials()) {
            callback.onResult(-501, "Appid or Appkey error", "");
            return;
        }
        if (!isNetworkAvailable()) {
            callback.onResult(-500, "網路連線失敗", "");
            return;
        }
        //帶入LoginParameter
        params = new HashMap<String, String>();
        // Empty arguments are left out of the form entirely rather than sent as blank values.
        if (openID.compareTo("")!=0){
            params.put("OpenID", openID);
        }
        if (openIDChannel.compareTo("")!=0){
            params.put("OpenIDChannel", openIDChannel);
        }
        if (NPUID.compareTo("")!=0){
            params.put("NPUID", NPUID);
        }
        // appId and appKey are read from static fields on com.aldatia.login.AuthHttpClient, a
        // different class with the same simple name.
        params.put("AppID", com.aldatia.login.AuthHttpClient.appId);
        params.put("OSType", "1");
        params.put("OSVersion", "Android API level " + getSdkVersion());
        params.put("PackageName", getAppPackageName(activity));
        // Locale.toString joins language and country with an underscore, for example en_US.
        params.put("Languages", getLocale().toString());
        // The signature is the hex MD5 of NPUID, appKey, package name, appId and appKey joined in
        // that order, so an empty NPUID simply adds nothing to the hashed string.
        params.put("sign", md5(NPUID + com.aldatia.login.AuthHttpClient.appKey + getAppPackageName(activity) + com.aldatia.login.AuthHttpClient.appId + com.aldatia.login.AuthHttpClient.appKey));
        Log.i(logTag, "openID = " + openID + "　, openIDChannel = " + openIDChannel);
        // get Advert id
        new AsyncTask<Void, Void, String>() {
            // Runs off the main thread, which getAdvertisingIdInfo requires; each failure path
            // returns a placeholder instead of throwing, so a failed lookup still reaches
            // startLogin.
            @Override
            protected String doInBackground(Void... params) {

                // Init Advertising ID
                String advertisingId = "";
                //Init Advertising Class
                if (!hasAdvertisingClass()) {
                    // Placeholder used when the Play services advertising class is absent, which
                    // is checked by reflection before the class is touched.
                    advertisingId = "None_googleclass";
                    return advertisingId;
                }
                try {
                    AdvertisingIdClient.Info adInfo = null;
                    Log.i(logTag, "getAdvertisingIdInfo");
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(loginActivity);
                    if (adInfo == null) {
                        advertisingId = "None_advertising";
                        Log.i(logTag, "advertisingId = " + advertisingId);
                        return advertisingId;
                    }
                    // The returned ID becomes the DeviceID form field in startLogin.
                    advertisingId = adInfo.getId();
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services.
                    advertisingId = "None_advertising";
                    // Init AdvertId Fail
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "signaling connection to Google Play Services failed.");
                    return advertisingId;
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    advertisingId = "None_advertising";
                    // Init AdvertId Fail
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "indicating that Google Play is not installed on this device.");
                    return advertisingId;
                } catch (GooglePlayServicesRepairableException e) {
                    advertisingId = "None_advertising";
                    // Init AdvertId Fail
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "\tindicating that there was a recoverable error connecting to Google Play Services.");
                    return advertisingId;
                } catch (IllegalStateException e) {
                    // Init AdvertId Fail
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "indicating this method was called on the main thread.");
                    return advertisingId;
                } catch (Exception e) {
                    // Init AdvertId Fail
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                    return advertisingId;
                }
                return advertisingId;
            }

            // Runs on the main thread and forwards the ID through advertIdHandler instead of
            // calling startLogin directly.
            @Override
            protected void onPostExecute(String advertId) {
                Log.i(logTag, "AuthHttpClient.deviceI" +
                        "D = advertId");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("advertId", advertId);
                msg.setData(bundle);
                advertIdHandler.sendMessage(msg);
            }
        }.execute();
    }

    /**
     * The ID and the key must both be non-null and non-empty; the null check comes first so
     * length() is never called on null.
     */
    private boolean hasValidAppCredentials() {
        if (com.aldatia.login.AuthHttpClient.appId == null || com.aldatia.login.AuthHttpClient.appKey == null) {
            return false;
        }
        if (com.aldatia.login.AuthHttpClient.appId.length() == 0)
            return false;
        if (com.aldatia.login.AuthHttpClient.appKey.length() == 0)
            return false;
        return true;
    }

    /**
     * Removes one final 'x' if present and returns other input unchanged, including null and the
     * empty string; for example "abcx" becomes "abc" and "abcxx" becomes "abcx".
     */
    private static String stripTrailingX(String input) {
        String result = input;
        if (input != null && input.length() > 0 && input.charAt(input.length() - 1) == 'x') {
            result = input.substring(0, input.length() - 1);
        }
        return result;
    }

    /**
     * Looks the class up by name, so a missing Play services library yields false instead of a
     * NoClassDefFoundError when AdvertisingIdClient is used.
     */
    private boolean hasAdvertisingClass() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            Log.i(logTag, "Advertising class not exist!");
            return false;
        }
        Log.i(logTag, "Advertising class exist!");
        return true;
    }

    private int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Bridges the advertising-ID task to startLogin on the Looper of the thread that built this
     * object.
     */
    private Handler advertIdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String advertId = msg.getData().getString("advertId");
            startLogin(advertId);
        }
    };

    /**
     * Must run after login has filled params; it adds DeviceID and hands the same map to a new
     * thread for the blocking POST.
     */
    private void startLogin(String advertIdString) {
        params.put("DeviceID", advertIdString);
        for (String key : params.keySet()) {
            Log.i(logTag, " 參數: KEY = " + key + " , Value = " + params.get(key));
        }

        // The request runs on its own thread because HttpURLConnection blocks, and Android rejects
        // network I/O on the main thread.
        new Thread(new Runnable() {
            public void run() {
                inProgress = true;
                postRequest("https://api.portal.example/api/MemberV3/GetWebAccountLogin",params);
            }
        }
        ).start();
    }

    /**
     * Returns true if either the Wi-Fi or the mobile network reports connected or connecting;
     * other network types are not checked.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        //check WI-FI connection
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            return true;
        }
        //check mobile connection
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the worker thread and never calls the callback directly; each outcome is posted to
     * resultHandler as a Bundle with a Code of 1, 2 or 3.
     */
    private void postRequest(String url, Map<String, String> params) {
        try {
            String result[] = httpPost(url, params);
            Log.i(logTag, "httpResponse after ");
            Log.i(logTag, "status code= " + result[0]);
            // "200" here is httpPost's marker for a non-empty body, not the raw HTTP status; an
            // empty body yields "-100000" and takes the else branch.
            if (result[0].compareTo("200") == 0) {
                String responseString = result[1];
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("Code", 1);
                bundle.putString("ToolValue", responseString);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            } else {
                Log.i(logTag, "status NO OK");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("Code", 2);
                bundle.putString("ToolStatusCode", "ServerHttpStatusError" + " : " + result[0]);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            }
            inProgress = false;
        } catch (final Exception ex) {
            // Any exception, including an HTTP error status raised by getInputStream, resets the
            // flag and is reported as Code 3.
            inProgress = false;
            ex.printStackTrace();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Code", 3);
            bundle.putString("ToolException", "HttpPostError");
            msg.setData(bundle);
            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Expects a JSON object whose Status field parses as an integer. For example {"Status":"1"}
     * gives onResult(1, ...) with the whole body as responseData, while a missing or non-numeric
     * Status or malformed JSON becomes -1002.
     */
    private void handleResponse(String msg) {
        try {
            int status;
            Log.i("NPNetWork", "qa");
            JSONObject jsonObject;
            jsonObject = new JSONObject(msg);
            status = Integer.parseInt(jsonObject.getString("Status"));
            Log.i(logTag, "code : " + status);
            this.callback.onResult(status, "連線回傳", msg);
        } catch (Exception e) {
            this.callback.onResult(-1002, "DataParseError", "");
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of s, or an empty string if the MD5 digest cannot
     * be obtained.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        MessageDigest digest;
        try {
            // Create MD5 Hash
            digest = java.security.MessageDigest
                    .getInstance(MD5);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is narrowed to its low 8 bits, so characters above U+00FF hash differently
        // from their UTF-8 encoding.
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++)
            bytes[i] = (byte)chars[i];
        byte[] messageDigest = digest.digest(bytes);

        // Create
        // Hex
        // String
        StringBuffer hexString = new StringBuffer();
        // Masking with 0xFF turns a signed byte into 0..255, and values below 0x10 get a leading
        // zero so each byte becomes two hex digits; for example byte -1 becomes "ff" and 10
        // becomes "0a".
        for (int i = 0; i < messageDigest.length; i++) {
            int temp = messageDigest[i] & 0xFF;
            if (temp < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(temp));
        }
        return hexString.toString();
    }

    /**
     * Sends params as a URL-encoded form body and returns a two-element array of a status marker
     * and the response text; an HTTP error status or an I/O failure throws IOException to the
     * caller.
     */
    public String[] httpPost(String targeturl, Map<String, String> params) throws IOException {

        Log.i(logTag, "httpPost start");
        Log.i(logTag, "targeturl = " + targeturl);
        URL url = new URL(targeturl);
        String responseString = "";
        HttpURLConnection urlConnection = null;
        DataOutputStream printout = null;
        BufferedReader input = null;
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setUseCaches(false);
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("charset", "utf-8");
        String urlParameters = "";

        //對變數做encoding
        for (String key : params.keySet()) {
            // Each pair is written as key=value& with only the value encoded, in the map's
            // iteration order, which a HashMap does not fix.
            String paraString = key + "="
                    + URLEncoder.encode(params.get(key), "UTF-8") + "&";
            urlParameters = urlParameters + paraString;
        }

        // Strip a trailing 'x' character, if any
        if (!urlParameters.isEmpty()) {
            urlParameters = stripTrailingX(urlParameters);
        }
        // Content-Length is computed from the UTF-8 bytes, not the character count, so it matches
        // what is written.
        byte[] bytes = urlParameters.getBytes(Charset.forName("UTF-8"));
        urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
        urlConnection.connect();
        printout = new DataOutputStream(urlConnection.getOutputStream());
        printout.write(bytes);
        printout.flush();
        printout.close();
        // Response lines are read with the platform default charset and rejoined with a newline
        // after each one.
        input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String line = "";
        while (null != (line = input.readLine())) {
            responseString += (line + "\n");
        }
        String[] result = null;

        // Only whether the body is empty decides the result: any text gives {"200", body}, no text
        // gives {"-100000", ""}.
        if (!responseString.equals("")) {
            result = new String[]{"200", responseString};
        } else {
            result = new String[]{"-100000", ""};
        }
        if (input != null) {
            input.close();
            input = null;
        }

        urlConnection.disconnect();
        urlConnection = null;
        return result;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }
}
