/*
 * Sends signed login and account requests for a game SDK and routes each parsed reply to the
 * callback registered for that request family. sendAuthRequest checks credentials and
 * connectivity, builds a form map with a sign digest, then fetches the advertising id in an
 * AsyncTask. The result reaches deviceIdHandler, which adds DeviceID and starts a worker thread
 * that picks the endpoint and calls httpPost. The GET helpers build query URLs and run httpGet on
 * their own threads. Both transports report back by posting a Bundle to postHandler or getHandler,
 * which decode a ResultCode and call dispatchResponse or an error callback; request type, params
 * and memberUid are instance fields shared by these steps, and static fields hold app-wide
 * settings.
 */
package com.aldatia.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.DebugLog;
import com.aldatia.common.HttpPoster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Instances need the callback set for each request family they will send, because every dispatch
 * path calls its callback directly; loginCallback also receives validation, transport and parse
 * failures for every family.
 */
public class AuthHttpClient {

    /**
     * Tags the outcome of a transport call so that a Bundle can carry it as an int under the key
     * Code; the Post values are only produced for postHandler and the Get values only for
     * getHandler.
     */
    enum ResultCode {
        PostSuccess(1),
        PostError(2),
        PostException(3),
        GetSuccess(4),
        GetError(5),
        GetException(6);
        private int code;

        ResultCode(int code) {
            this.code = code;
        }
        //获取code
        public int getCode() {
            return code;
        }
        //通过code（int）返回类型
        public static ResultCode fromCode(int x) {
            switch (x) {
                case 1:
                    return PostSuccess;
                case 2:
                    return PostError;
                case 3:
                    return PostException;
                case 4:
                    return GetSuccess;
                case 5:
                    return GetError;
                case 6:
                    return GetException;
            }
            return null;
        }
    }

    /**
     * Set true when a request thread starts and cleared in the finally blocks of httpGet and
     * httpPost, so it returns to false even after a failure. It is static, so every instance
     * shares this one flag.
     */
    public static boolean requestInProgress = false;

    /**
     * Must be set before sendAuthRequest, since a null or empty value makes it fail with -501.
     * appKey is never sent as a field of its own but is mixed into every sign digest.
     */
    public static String appId = "";
    public static String appKey = "";
    /**
     * Empty means the built-in maintenance-status endpoint is used. A value here replaces that
     * base, and requestMaintainStatus appends appid= directly after it, so the value must end
     * where a query can start, for example with a trailing question mark.
     */
    public static String maintainStatusUrl = "";
    /**
     * Override used only for OpenIDLogin; empty keeps the built-in endpoint.
     */
    public static String loginUrl = "";
    /**
     * Override used only for GuestLogin; QALogin always posts to the built-in endpoint.
     */
    public static String guestLoginUrl = "";
    public static String debugLogUrl = "https://api-sdk.gamesdk.example/api/Log/SetLog";
    /**
     * Used as-is for QueryVIP, with no fallback when it is empty.
     */
    public static String vipQualificationUrl = "https://api.gamesdk.example/API/PhoneMemberBind/VIPMemberQualifications";
    /**
     * Written by onPostExecute with the advertising id or a None_ marker; being static, the latest
     * request from any instance overwrites it.
     */
    public static String deviceId = "";
    public static String fallbackUrl = "";
    /**
     * When true, httpPost passes a 10000 ms timeout to HttpPoster, otherwise -1. It turns false
     * after the first timeout exception and nothing here sets it back, so every later post from
     * any instance passes -1.
     */
    public static boolean useTimeout = true;

    final String logTag = "NPhttpLog";
    /**
     * Form fields of the request being sent. A new map is built by each sendAuthRequest and
     * completed with DeviceID in sendWithDeviceId.
     */
    private Map<String, String> params = null;
    /**
     * Fields for the latest sendDebugLog call; a new map is assigned on each call and the worker
     * thread reads it through this field.
     */
    private Map<String, String> debugParams = null;
    /**
     * NPUID of the current request, or empty; it is only attached to debug logs sent from
     * httpPost.
     */
    private String memberUid = "";
    /**
     * Replaced on every sendAuthRequest and not read by the code here; context, set once in the
     * constructor, serves the connectivity, package and locale lookups.
     */
    private Activity activity;
    /**
     * The worker thread in sendWithDeviceId reads this field when it runs to choose the endpoint;
     * it is not copied at send time.
     */
    private RequestType currentRequestType;
    private Activity context;
    private LoginCallback loginCallback;
    private OpenIdCallback openIdCallback;
    private AccountMigrateCallback accountMigrateCallback;
    private HelmetCallback helmetCallback;
    private ToolListStateCallback toolListStateCallback;
    private FacebookAuthCallback facebookAuthCallback;
    private WebAccountCallback webAccountCallback;
    private VipCallback vipCallback;
    /**
     * Receives httpPost results from worker threads. Built with the no-argument Handler
     * constructor, it runs on the looper of the thread that created this client, so callbacks fire
     * there instead of on the worker. Success goes to dispatchResponse; an HTTP error becomes
     * -1001 and an exception -1000, both on loginCallback whatever the request family.
     */
    Handler postHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ResultCode resultCode = ResultCode.fromCode(msg.getData().getInt("Code"));
            switch (resultCode) {
                case PostSuccess: {
                    int requestType = msg.getData().getInt("AuthType");
                    String cmdstr = msg.getData().getString("AuthValue");
                    DebugLog.info(logTag, "cmdstr = " + cmdstr);
                    // Anything that escapes dispatchResponse, including an exception from its own
                    // error path, is only logged, and the caller then gets no callback.
                    try {
                        dispatchResponse(requestType, cmdstr);
                    } catch (Exception e) {
                        Log.d(logTag, e.toString());
                    }
                    break;
                }
                case PostError:
                    loginCallback.onResult(-1001, msg.getData().getString("AuthStatusCode"), "", msg.getData().getInt("AuthType"));
                    break;
                case PostException:
                    loginCallback.onResult(-1000, msg.getData().getString("AuthException"), "", msg.getData().getInt("AuthType"));
                    break;
                // Reached by the Get codes, which this handler does not expect; the request type
                // is reported as -1.
                default:
                    loginCallback.onResult(-100099, "error", "", -1);
            }
        }
    };
    /**
     * Counterpart for httpGet results. Success is dispatched by request type. Errors and
     * exceptions reach helmetCallback for GetHelmetInfo or toolListStateCallback for the two
     * tool-list types, always with code 2000 and the raw error text as data. Other request types
     * get no callback on failure, and there is no default branch.
     */
    Handler getHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ResultCode resultCode = ResultCode.fromCode(msg.getData().getInt("Code"));
            // Read before the switch because both the success and the failure branches need it.
            int requestType = msg.getData().getInt("AuthType");

            switch (resultCode) {
                case GetSuccess: {
                    String helmetCmdstr = msg.getData().getString("AuthValue");
                    DebugLog.info(logTag, "helmetCmdstr = " + helmetCmdstr);
                    try {
                        dispatchResponse(requestType, helmetCmdstr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case GetError:
                    if (requestType == RequestType.GetHelmetInfo.getValue()) {
                        helmetCallback.onResult(
                                2000,
                                "System Error " + msg.getData().getString("AuthValue"),
                                msg.getData().getString("AuthValue"),
                                requestType);
                    } else if (requestType == RequestType.GetToolListState.getValue() || requestType == RequestType.GetToolListBookmark.getValue()) {
                        toolListStateCallback.onResult(
                            2000,
                            "System Error " + msg.getData().getString("AuthValue"),
                            msg.getData().getString("AuthValue"),
                            requestType);
                    }
                    break;
                case GetException:
                    if (requestType == RequestType.GetHelmetInfo.getValue()) {
                        helmetCallback.onResult(
                                2000,
                                "System Exception",
                                msg.getData().getString("AuthValue"),
                                requestType);
                    } else if (requestType == RequestType.GetToolListState.getValue() || requestType == RequestType.GetToolListBookmark.getValue()) {
                        toolListStateCallback.onResult(
                            2000,
                            "System Exception",
                            msg.getData().getString("AuthValue"),
                            requestType);
                    }
                    break;
            }
        }
    };

    /**
     * Only stores the Activity; the advertising id is fetched later, per request, inside
     * sendAuthRequest.
     */
    public AuthHttpClient(Activity context) {
        this.context = context;
        Log.i(logTag, "deviceIdTask.execute()");
    }

    /**
     * Parses the body as JSON and hands its status to the callback for the request's family.
     * Families differ in key and type: helmet info reads an int under code, the tool lists an int
     * under Status, QueryVIP a string under code, and the rest a string under Status run through
     * Integer.parseInt. For example the body {"Status":"0"} for GuestLogin calls loginCallback
     * with 0 and the whole body as data. A parse failure, a missing key or a null callback becomes
     * -1002 DataParseError on loginCallback; types outside these lists, such as SendDebugLog, get
     * no callback.
     */
    private void dispatchResponse(int currentRequestType, String responseString) {
        int code;
        try {
            Log.i("NPNetWork", "qa");
            if (currentRequestType == RequestType.GetHelmetInfo.getValue()) {
                JSONObject jsonObject = new JSONObject(responseString);
                code = jsonObject.getInt("code");
                Log.d(logTag, "code = " + code);
                helmetCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.GetToolListState.getValue() || currentRequestType == RequestType.GetToolListBookmark.getValue()) {
                JSONObject jsonObject = new JSONObject(responseString);
                code = jsonObject.getInt("Status");
                Log.d(logTag, "code = " + code);
                toolListStateCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.FBBinding.getValue() || currentRequestType == RequestType.QueryFBConnection.getValue() || currentRequestType == RequestType.FBSwitch.getValue() || currentRequestType == RequestType.FBLogin.getValue()) {
                code = Integer.parseInt(new JSONObject(responseString).getString("Status"));
                Log.d(logTag, "code : " + code);
                facebookAuthCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.QuerySwitchOpenID.getValue() || currentRequestType == RequestType.QueryOpenID.getValue() || currentRequestType == RequestType.BindingOpenID.getValue() || currentRequestType == RequestType.SwitchOpenID.getValue()) {
                code = Integer.parseInt(new JSONObject(responseString).getString("Status"));
                Log.d(logTag, "code : " + code);
                openIdCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.GetAccTransferToken.getValue() || currentRequestType == RequestType.UseAccountMigrate.getValue() || currentRequestType == RequestType.TransferTokenQuery.getValue() || currentRequestType == RequestType.AccountMigrateLogin.getValue()) {
                code = Integer.parseInt(new JSONObject(responseString).getString("Status"));
                Log.d(logTag, "code : " + code);
                accountMigrateCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.OpenIDLogin.getValue() || currentRequestType == RequestType.GuestLogin.getValue() || currentRequestType == RequestType.QALogin.getValue() || currentRequestType == RequestType.DeactiveAccount.getValue()) {
                code = Integer.parseInt(new JSONObject(responseString).getString("Status"));
                Log.d(logTag, "code : " + code);
                loginCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.QueryVIP.getValue()) {
                // QueryVIP is the only POST type whose status sits under lowercase code rather
                // than Status.
                code = Integer.parseInt(new JSONObject(responseString).getString("code"));
                Log.d(logTag, "code : " + code);
                vipCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            } else if (currentRequestType == RequestType.WebAccountLogin.getValue()) {
                code = Integer.parseInt(new JSONObject(responseString).getString("Status"));
                Log.d(logTag, "code : " + code);
                webAccountCallback.onResult(code, "連線回傳", responseString, currentRequestType);
            }
        } catch (Exception e) {
            Log.i(logTag, "Exception(-1002) : " + e);
            loginCallback.onResult(-1002, "DataParseError", "", currentRequestType);
        }
    }

    /**
     * Runs on a worker thread: it opens the URL with 10-second connect and read timeouts, reads
     * the whole body on HTTP 200 and posts it to getHandler as GetSuccess. Any other status posts
     * GetError with the status in the text, and any exception posts GetException; both also send a
     * debug log. Lines are joined without separators, so line breaks in the body are dropped,
     * which JSON parsing tolerates.
     */
    private void httpGet(RequestType requestType, String urlString) {

        Log.i(logTag, requestType + " httpGET start");

        HttpURLConnection urlConnection = null;
        try {
            // When LoginManager2.enabled is false, String.replace turns every occurrence of https
            // in the URL into http, not only the scheme.
            if (!LoginManager2.enabled && urlString.contains("https")) {
                urlString = urlString.replace("https", "http");
            }
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            // getResponseCode performs the request, so connection failures and timeouts surface
            // here as exceptions and take the catch path.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {

                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer sb = new StringBuffer();
                String line;

                while ((line = bufferReader.readLine()) != null) {
                    sb.append(line);
                }

                bufferReader.close();
                inputStream.close();

                requestInProgress = false;

                String cmdstr = sb.toString();

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", ResultCode.GetSuccess.getCode());
                data.putString("AuthValue", cmdstr);
                data.putInt("AuthType", requestType.getValue());
                msg.setData(data);
                getHandler.sendMessage(msg);
            } else {
                sendDebugLog("ASGameSdkAuthClient_Three", requestType.toString(), "httpGet", "", "", "Log", "GetError : " + urlConnection.getResponseCode());
                Log.i(logTag, "getResponseCode != HttpsURLConnection.HTTP_OK ");

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("Code", ResultCode.GetError.getCode());
                data.putString("AuthValue", "Get Error : " + urlConnection.getResponseCode());
                data.putInt("AuthType", requestType.getValue());
                msg.setData(data);
                getHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            sendDebugLog("ASGameSdkAuthClient_Three", requestType.toString(), "httpGet", "", "", "Exception", e.toString());
            e.printStackTrace();
            Log.i(logTag, "Exception : " + e.toString());

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("Code", ResultCode.GetException.getCode());
            data.putString("AuthValue", "Get Exception : " + e.toString());
            data.putInt("AuthType", requestType.getValue());
            msg.setData(data);
            getHandler.sendMessage(msg);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            requestInProgress = false;
            Log.i(logTag, requestType + " httpGET end");
        }
    }

    /**
     * Sends the form map through HttpPoster and reads back an array whose element 0 is the status
     * as text and element 1 the body. A status of 200 posts PostSuccess with the body; anything
     * else posts PostError with the status in its text. SendDebugLog requests return before any
     * message is built, so debug logging never reaches a callback.
     */
    private void httpPost(RequestType requestType, String request, Map<String, String> params) {

        Log.i(logTag, requestType + " httpPost start");

        try {
            if (!LoginManager2.enabled && request.contains("https")) {
                request = request.replace("https", "http");
            }
            // -1 is the value HttpPoster receives once useTimeout has been turned off.
            int timeout = -1;
            if (useTimeout) {
                timeout = 10000;
            }
            HttpPoster httpPoster = new HttpPoster();
            String[] httpResponse = httpPoster.post(request, params, timeout);

            Log.i(logTag, "httpResponse after ");
            Log.i(logTag, "status code= " + httpResponse[0]);

            // Returning here, before the status check, keeps a failing debug-log post from calling
            // sendDebugLog again and looping.
            if (requestType == RequestType.SendDebugLog) {
                return;
            }
            Message msg = new Message();
            Bundle data = new Bundle();
            // compareTo equal to 0 is an exact text match, so only the string 200 counts as
            // success.
            if (httpResponse[0].compareTo("200") == 0) {
                String cmdstr = httpResponse[1];
                data.putInt("Code", ResultCode.PostSuccess.getCode());
                data.putInt("AuthType", requestType.getValue());
                data.putString("AuthValue", cmdstr);
                msg.setData(data);
            } else {
                Log.i(logTag, requestType + " status NO OK");
                sendDebugLog("ASGameSdkAuthClient_Three", requestType.toString(), "httpPOST", memberUid, "", "Log", "PostError : " + httpResponse[0]);
                data.putInt("Code", ResultCode.PostError.getCode());
                data.putInt("AuthType", requestType.getValue());
                data.putString("AuthStatusCode", "ServerHttpStatusError : " + httpResponse[0]);
                msg.setData(data);
            }
            postHandler.sendMessage(msg);
        } catch (Exception exception) {
            // Same guard on the exception path, which would otherwise recurse through
            // sendDebugLog.
            if (requestType == RequestType.SendDebugLog) {
                Log.i(logTag, requestType + " Exception = " + exception.toString());
                return;
            }
            sendDebugLog("ASGameSdkAuthClient_Three", requestType.toString(), "httpPOST", memberUid, "", "Exception", exception.toString());
            if (exception instanceof SSLException) {
                Log.i("GameSdkSSLexception", "" + exception.toString());
            }
            // After one timeout, later posts in every instance run with timeout -1.
            if (exception instanceof TimeoutException || exception instanceof SocketTimeoutException) {
                useTimeout = false;
            }

            Log.i(logTag, "Exception = " + exception.toString());

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("Code", ResultCode.PostException.getCode());
            data.putInt("AuthType", requestType.getValue());
            data.putString("AuthException", exception.toString());
            msg.setData(data);
            postHandler.sendMessage(msg);
        } finally {
            requestInProgress = false;
            Log.i(logTag, requestType + " httpPost end");
        }
    }

    /**
     * Carries the advertising id from onPostExecute into sendWithDeviceId; onPostExecute already
     * runs on the UI thread, and this message defers the send to this handler's looper.
     */
    Handler deviceIdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String deviceId = msg.getData().getString("advertId");
            sendWithDeviceId(deviceId);
        }
    };

    /**
     * Adds DeviceID to the current params, logs every field with Password masked, then starts a
     * thread that chooses the endpoint from currentRequestType and posts. It relies on
     * sendAuthRequest having built params first; both the map and the type are read through the
     * fields, not copies.
     */
    private void sendWithDeviceId(String deviceId) {
        params.put("DeviceID", deviceId);
        for (String key : params.keySet()) {
            String value = "Password".equals(key) ? "***" : params.get(key);
            DebugLog.info(logTag," 參數: KEY = "+key+" , Value = "+value);
        }
        Runnable task = new Runnable() {
            public void run() {
                requestInProgress = true;
                // Types with no case here, such as GetHelmetInfo or SendDebugLog, start a thread
                // that sends nothing.
                switch (currentRequestType) {
                    case OpenIDLogin:
                        Log.i(logTag, "UrlType = OpenIDLogin");
                        if (loginUrl.compareTo("") != 0) {
                            httpPost(currentRequestType, loginUrl, params);
                        } else {
                            httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/OpenID", params);
                        }
                        break;

                    case GuestLogin:
                        Log.i(logTag, "UrlType = GuestLogin");
                        if (guestLoginUrl.compareTo("") != 0) {
                            httpPost(currentRequestType, guestLoginUrl, params);
                        } else {
                            httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/MakeLogin", params);
                        }
                        break;
                    // QALogin always goes to the built-in guest-login endpoint and ignores
                    // guestLoginUrl.
                    case QALogin:
                        Log.i(logTag, "UrlType = GuestLogin");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/MakeLogin", params);
                        break;

                    case QueryOpenID:
                    case QuerySwitchOpenID:
                        Log.i(logTag, "UrlType = QueryOpenID");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/OpenIDQuery", params);
                        break;
                    case BindingOpenID:
                    case SwitchOpenID:
                    // AccountMigrateLogin shares the OpenID endpoint with binding and switching;
                    // only its fields and sign tell them apart.
                    case AccountMigrateLogin:
                        Log.i(logTag, "UrlType = OpenIDLogin");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/OpenID", params);
                        break;
                    case GetAccTransferToken:
                        Log.i(logTag, "UrlType = GetAccTransferToken");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/GetAccountMigrate", params);
                        break;
                    case TransferTokenQuery:
                        Log.i(logTag, "UrlType = TransferTokenQuery");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/QueryAccountMigrate", params);
                        break;
                    case UseAccountMigrate:
                        Log.i(logTag, "UrlType = UseAccountMigrate");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/UseAccountMigrate", params);
                        break;
                    case DeactiveAccount:
                        Log.i(logTag, "UrlType = DeactiveAccount");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/Cancel", params);
                        break;

                    case QueryFBConnection:
                        Log.i(logTag, "UrlType = QueryFBConnection");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/QueryFBConnection", params);
                        break;
                    case FBBinding:
                    case FBSwitch:
                    case FBLogin:
                        Log.i(logTag, "UrlType = FBConnection");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/FBConnection", params);
                        break;
                    case WebAccountLogin:
                        Log.i(logTag, "UrlType = WebAccountLogin");
                        httpPost(currentRequestType, "https://api.gamesdk.example/api/MemberV3/GetWebAccountLogin", params);
                        break;
                    case QueryVIP:
                        Log.i(logTag, "UrlType = QueryVIP");
                        httpPost(currentRequestType, vipQualificationUrl, params);
                        break;
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * True only when appId and appKey are both non-null and non-empty; a value made of spaces
     * still counts as present.
     */
    private boolean hasAppCredentials() {
        if(appId==null || appKey==null) {
            return false;
        }
        else {
            if(appId.length() == 0 || appKey.length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks by name whether the Play Services advertising client can be loaded, so the id lookup
     * in sendAuthRequest is skipped when that library is absent at run time.
     */
    private boolean isAdvertisingClassPresent() {
        String classNamePath = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        try {
            Class.forName(classNamePath);
            Log.i(logTag, "Advertising class exist!");
        } catch (ClassNotFoundException e) {
            Log.i(this.logTag, "Advertising class not exist!");
            return false;
        }
        return true;
    }

    /**
     * Entry point for every POST request type. It fails fast through loginCallback with -501 for
     * missing credentials or -500 when no network is found, whatever the family. Otherwise it
     * builds params from the non-empty arguments plus fixed device fields, adds a type-specific
     * sign, and starts the advertising-id lookup whose result triggers the send. Every string
     * argument must be non-null, because each is compared with the empty string; pass an empty
     * string to leave a field out.
     */
    public void sendAuthRequest(final Activity activity, final RequestType autoType, final String openID, final String openIDChannel, final String account, final String password, final String npuid, final String gameuid, final String transferToken, final String gameRoleInfo, final String fbAppId, final String userID) {
        Log.d(logTag, "start authHttpConnection");
        this.activity = activity;
        this.currentRequestType = autoType;
        // Reset so that a debug log from a request without npuid does not carry the previous
        // request's uid.
        memberUid = "";
        if(hasAppCredentials()==false) {
            loginCallback.onResult(-501, "Appid or Appkey error", "", autoType.getValue());
            return;
        }
        if (isNetworkAvailable() == false) {
            loginCallback.onResult(-500, "網路連線失敗", "", autoType.getValue());
            return;
        }
        // A new map per call; the previous request's map is replaced even if its send thread has
        // not started yet.
        params = new HashMap<String, String>();
        if (openID.compareTo("") != 0)
            params.put("OpenID", openID);
        if (openIDChannel.compareTo("") != 0)
            params.put("OpenIDChannel", openIDChannel);
        if (account.compareTo("") != 0)
            params.put("Account", account);
        if (password.compareTo("") != 0)
            params.put("Password", password);
        // npuid is both sent as NPUID and kept in memberUid for debug logs.
        if (npuid.compareTo("") != 0) {
            memberUid = npuid;
            params.put("NPUID", npuid);
        }
        if (gameuid.compareTo("") != 0)
            params.put("GameUID", gameuid);
        if (transferToken.compareTo("") != 0)
            params.put("AccountTransferToken", transferToken);
        if (gameRoleInfo.compareTo("") != 0)
            params.put("GameRoleInfo", gameRoleInfo);
        if (fbAppId.compareTo("") != 0)
            params.put("FBAppID", fbAppId);
        if (userID.compareTo("") != 0)
            params.put("FBUserID", userID);
        // Added for every type; OSType 1 is the same value the GET helpers put in their queries.
        params.put("AppID", appId);
        params.put("OSType", "1");
        params.put("OSVersion", "Android API level " + AndroidUtils.getSdkVersion());
        params.put("PackageName", AndroidUtils.getPackageName(context));
        params.put("Languages", AndroidUtils.getLocale(context).toString());
        // The sign is the AndroidUtils.md5 digest of fields joined with no separator, in an order
        // fixed per type and usually framed by appKey; for OpenIDLogin with channel c, id o and
        // app a it is md5(appKey + c + o + a + appKey). The order of the parts is part of the
        // request format, so reordering them changes the digest. Facebook types use the key Sign
        // and all others sign.
        switch (autoType) {
            case OpenIDLogin:
                Log.i(logTag, "OpenIDLogin");
                params.put("sign", AndroidUtils.md5(appKey + openIDChannel + openID + appId + appKey));
                break;
            case GuestLogin:
                Log.i(logTag, "GuestLogin");
                params.put("sign", AndroidUtils.md5(appKey + AndroidUtils.getPackageName(context) + account + appId + password));
                break;
            case QALogin:
                Log.i(logTag, "QALogin");
                params.put("sign", AndroidUtils.md5(appKey + AndroidUtils.getPackageName(context) + account + appId + password));
                break;
            case QueryOpenID:
                Log.i(logTag, "QueryOpenID");
                params.put("sign", AndroidUtils.md5(appKey + openIDChannel + openID + appId + appKey));
                break;
            case BindingOpenID:
                Log.i(logTag, "BindingOpenID");
                params.put("sign", AndroidUtils.md5(appKey + openIDChannel + openID + appId + appKey));
                break;
            case SwitchOpenID:
                Log.i(logTag, "SwitchOpenID");
                params.put("sign", AndroidUtils.md5(appKey + openIDChannel + openID + appId + appKey));
                break;
            case GetAccTransferToken:
                Log.i(logTag, "GetAccTransferToken");
                // GetAccTransferToken and WebAccountLogin share this recipe, which starts with
                // npuid rather than appKey.
                params.put("sign", AndroidUtils.md5(npuid + appKey + AndroidUtils.getPackageName(context) + appId + appKey));
                break;
            case TransferTokenQuery:
                Log.i(logTag, "TransferTokenQuery");
                params.put("sign", AndroidUtils.md5(openIDChannel + "1" + appId + transferToken + appKey));
                break;
            case UseAccountMigrate:
                Log.i(logTag, "UseAccountMigrate");
                params.put("sign", AndroidUtils.md5(appKey + gameuid + appId + transferToken + appKey));
                break;
            // DeactiveAccount sends an empty CancelDelete, replaces the locale-based Languages set
            // above with KR, and signs with the UseAccountMigrate recipe.
            case DeactiveAccount:
                Log.i(logTag, "DeleteAccount");
                params.put("CancelDelete", "");
                params.put("Languages", "KR");
                params.put("sign", AndroidUtils.md5(appKey + gameuid + appId + transferToken + appKey));
                break;
            case AccountMigrateLogin:
                Log.i(logTag, "AccountMigrateLogin");
                params.put("sign", AndroidUtils.md5(appKey + openIDChannel + openID + appId + appKey));
                break;
            case QueryFBConnection:
                Log.i(logTag, "QueryFBConnection");
                params.put("Sign", AndroidUtils.md5(appId + fbAppId + "1" + userID + appKey));
                break;
            case FBBinding:
                Log.i(logTag, "FBBinding");
                params.put("Sign", AndroidUtils.md5(appId + fbAppId + "1" + userID + appKey));
                // falls through to FBSwitch
            case FBSwitch:
                Log.i(logTag, "FBSwitch");
                params.put("Sign", AndroidUtils.md5(appId + fbAppId + "1" + userID + appKey));
                break;
            case FBLogin:
                Log.i(logTag, "FBLogin");
                params.put("Sign", AndroidUtils.md5(appId + fbAppId + "1" + userID + appKey));
                break;
            case QuerySwitchOpenID:
                Log.i(logTag, "QuerySwitchOpenID");
                params.put("sign", AndroidUtils.md5(appKey + openIDChannel + openID + appId + appKey));
                break;
            case WebAccountLogin:
                Log.i(logTag, "WebAccountLogin");
                params.put("sign", AndroidUtils.md5(npuid + appKey + AndroidUtils.getPackageName(context) + appId + appKey));
                break;
        }
        // The password stays masked here, as it is in the field dump in sendWithDeviceId.
        DebugLog.info(logTag, "openID = "+openID + "　, openIDChannel = "+openIDChannel + " , account = "+account + " , password = ***" );
        // In flight from here: a request sent before this one's thread starts would overwrite its type and params.
        requestInProgress = true;
        // doInBackground runs on a background thread because the advertising-id call must not run
        // on the main thread, and onPostExecute then runs on the UI thread. A missing class yields
        // None_googleclass, and a null info or any exception yields None_advertising, so a send
        // always follows, with or without a real id.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (!isAdvertisingClassPresent()) {
                    return "None_googleclass";
                }
                String advertisingId = "";
                try {
                    Log.i(logTag, "getAdvertisingIdInfo");
                    // activity here is the final parameter captured by this task, not the field,
                    // so a later sendAuthRequest cannot swap it before the lookup runs.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    if (adInfo == null) {
                        advertisingId = "None_advertising";
                        Log.i(logTag, "advertisingId = None_advertising" );
                        return advertisingId;
                    }
                    advertisingId = adInfo.getId();
                } catch (IOException e) {
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "signaling connection to Google Play Services failed.");
                } catch (GooglePlayServicesNotAvailableException e) {
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "indicating that Google Play is not installed on this device.");
                } catch (GooglePlayServicesRepairableException e) {
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "\tindicating that there was a recoverable error connecting to Google Play Services.");
                } catch (IllegalStateException e) {
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                    Log.i(logTag, "indicating this method was called on the main thread.");
                } catch (Exception e) {
                    advertisingId = "None_advertising";
                    Log.i(logTag, e.toString());
                }
                return advertisingId;
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                // Stores the id in the static deviceId shared by all instances before the send is
                // queued.
                deviceId = advertisingId;
                Log.i(logTag, "AuthHttpClient.deviceID = advertId");
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("advertId", advertisingId);
                msg.setData(data);
                deviceIdHandler.sendMessage(msg);
            }
        }.execute();
    }

    /**
     * Each setter replaces any earlier callback; the handlers read these fields when a result
     * arrives, so results still in flight go to whichever callback is set at that moment.
     */
    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void setFacebookAuthCallback(FacebookAuthCallback facebookAuthCallback) {
        this.facebookAuthCallback = facebookAuthCallback;
    }

    public void setHelmetCallback(HelmetCallback helmetCallback) {
        this.helmetCallback = helmetCallback;
    }

    public void setOpenIdCallback(OpenIdCallback openIdCallback) {
        this.openIdCallback = openIdCallback;
    }

    public void setToolListStateCallback(ToolListStateCallback toolListStateCallback) {
        this.toolListStateCallback = toolListStateCallback;
    }

    public void setAccountMigrateCallback(AccountMigrateCallback accountMigrateCallback) {
        this.accountMigrateCallback = accountMigrateCallback;
    }

    public void setVipCallback(VipCallback vipCallback) {
        this.vipCallback = vipCallback;
    }

    public void setWebAccountCallback(WebAccountCallback webAccountCallback) {
        this.webAccountCallback = webAccountCallback;
    }

    /**
     * All callbacks share this shape: code is the parsed server status, a negative local error or
     * 2000 for GET failures, message a short label, data the raw body or error text, and
     * requestType the RequestType value.
     */
    public interface LoginCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface FacebookAuthCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface HelmetCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface OpenIdCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface ToolListStateCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface AccountMigrateCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface VipCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    public interface WebAccountCallback {
        public void onResult(int code, String message, String data, int requestType);
    }

    /**
     * Builds a maintenance-status GET URL and fetches it on a new thread; the reply is dispatched
     * as GetHelmetInfo, so helmetCallback receives it. slang and the other values are appended
     * without URL encoding, so they must already be safe to place in a query.
     */
    public void requestMaintainStatus(final String slang) {
        final StringBuilder url = new StringBuilder();
        if(AuthHttpClient.maintainStatusUrl.compareTo("")!=0) {
            url.append(AuthHttpClient.maintainStatusUrl);
        }
        else {
            // The built-in base ends with a question mark, so appid= becomes the first query
            // parameter.
            url.append("https://api-sdk.gamesdk.example/api/Open/GetMaintainStatusV3?");
        }
        url.append("appid=" + appId);
        url.append("&maintaintype=3");
        url.append("&slang=" + slang);
        url.append("&OSType=" + "1");

        DebugLog.debug(logTag, "get url = "+url);

        // url is final and fully built before the thread starts, so the thread only reads it.
        Runnable task = new Runnable() {
            public void run() {
                requestInProgress = true;
                httpGet(RequestType.GetHelmetInfo, url.toString());
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Posts a diagnostic record to debugLogUrl on its own thread, leaving uid and key1 out when
     * they are empty. httpPost's SendDebugLog guard discards the result, and an exception while
     * building the map, such as from a null uid or key1, is only logged, so callers are never
     * interrupted.
     */
    public void sendDebugLog(String projectname, String features, String functionname, String uid, String key1, String status, String message) {
        try {
            Log.d(logTag, "sendDebugLog");
            debugParams = new HashMap<String, String>();
            debugParams.put("appid", appId);
            debugParams.put("projectname", projectname);
            debugParams.put("features", features);
            debugParams.put("functionname", functionname);
            if (uid.length() != 0) {
                debugParams.put("uid", uid);
            }
            if (key1.length() != 0) {
                debugParams.put("key1", key1);
            }
            debugParams.put("status", status);
            debugParams.put("message", message);
            Runnable task = new Runnable() {
                public void run() {
                    // The thread reads debugParams through the field when it runs, so it posts
                    // whichever map the latest sendDebugLog call assigned.
                    httpPost(RequestType.SendDebugLog, debugLogUrl, debugParams);
                }
            };
            Thread thread = new Thread(task);
            thread.start();
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
    }

    /**
     * Returns true when Wi-Fi or mobile data is connected or connecting; other network types count
     * as unavailable.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null NetworkInfo for Wi-Fi throws here and ends in the catch below.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                return true;
            }

            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Unlike the Wi-Fi lookup, the mobile result is checked for null before use.
            return ni != null && ni.isConnectedOrConnecting();
        } catch (Exception e) {
            // treat a failed lookup as connected
            Log.d(logTag, "Exception e : " + e);
            return true;
        }
    }

    /**
     * Fetches the tool-list state for this app, package and version code, with ToolListVersion
     * fixed at 2. The reply goes to toolListStateCallback, whose code is the int under Status.
     */
    public void requestToolListState() {
        final StringBuilder url = new StringBuilder();
        url.append("https://api-sdk.gamesdk.example/api/ToolList/GetToolListState?");
        url.append("AppID=" + appId);
        url.append("&Ostype=" + "1");
        url.append("&PackageName=" + AndroidUtils.getPackageName(context));
        url.append("&ToolListVersion=2");
        url.append("&APPVersion=" + AndroidUtils.getVersionCode(context));

        DebugLog.debug(logTag, "get url = "+url);

        Runnable task = new Runnable() {
            public void run() {
                requestInProgress = true;
                httpGet(RequestType.GetToolListState, url.toString());
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Sends the same query as requestToolListState plus the locale and the game uid from
     * UserDataStore, both read on the calling thread before the worker starts. Results share
     * toolListStateCallback and are told apart by requestType.
     */
    public void requestToolListBookmark() {
        final StringBuilder url = new StringBuilder();
        url.append("https://api-sdk.gamesdk.example/api/ToolList/GetToolListBookmark?");
        url.append("AppID=" + appId);
        url.append("&Ostype=" + "1");
        url.append("&PackageName=" + AndroidUtils.getPackageName(context));
        url.append("&ToolListVersion=2");
        url.append("&APPVersion=" + AndroidUtils.getVersionCode(context));
        url.append("&Language=" + AndroidUtils.getLocale(context));
        url.append("&UID=" + UserDataStore.readGameUid(context, true));

        DebugLog.debug(logTag, "get url = "+url);

        Runnable task = new Runnable() {
            public void run() {
                requestInProgress = true;
                httpGet(RequestType.GetToolListBookmark, url.toString());
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }
}
