/*
 * Each public method names one ApiAction and goes through request. request posts AppID, plus UID
 * when it is non-empty, to vipUrl followed by the action's name, using HttpPostTask. onPostExecute
 * turns the answer into code, msg and the raw body, and passes them with the action's code to the
 * single listener set by setResponseListener. loading is a static flag shared by all instances:
 * any request that starts sets it, and any request that finishes clears it.
 */
package com.aldatia.vip;

import android.app.Activity;
import android.util.Log;

import com.aldatia.http.HttpPostTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The VIP server's client. Each request posts AppID (and UID when given) to its PhoneMemberBind
 * action and hands the answer's "code" and "msg", the whole answer and the action's code to the
 * listener on the UI thread; no answer gives -500, an unreadable one -1002.
 */
public class SdkState {

    public interface ResponseListener {
        void onResponse(int code, String msg, String data, int api);
    }

    public static boolean loading = false;
    public static String vipUrl = "https://api.gamesdk.example/API/PhoneMemberBind/";

    private Activity activity;
    private ResponseListener responseListener;

    public SdkState(Activity activity) {
        this.activity = activity;
    }

    public void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    /** VIP member check of the player. */
    public void start(String appId, String uid) {
        request(ApiAction.VIPMemberQualifications, appId, uid);
    }

    /** The Gold VIP page of the game. */
    public void query(String appId) {
        request(ApiAction.GoldVIPQualifications, appId, "");
    }

    /** The six pages of the VIP bind and survey form. */
    public void bind(String appId, String uid) {
        request(ApiAction.GameToolsGameBindVIP, appId, uid);
    }

    public void checkBirthdaySerial(String appId, String uid) {
        request(ApiAction.CheckBirthdaySerial, appId, uid);
    }

    private void request(final ApiAction action, String appId, String uid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("AppID", appId);
        // uid must not be null. An empty uid, as query passes, leaves UID out of the posted
        // fields.
        if (uid.length() != 0)
            params.put("UID", uid);
        loading = true;
        Log.i("NPVIPLog", action + " start");
        new HttpPostTask(params, null) {
            @Override
            protected void onPostExecute(Object result) {
                loading = false;
                // These defaults cover no answer or an answer starting with "error:": code -500,
                // the fixed failure text, and empty data.
                int code = -500;
                String msg = "網路連線失敗";
                String data = "";
                if (result != null && !((String) result).startsWith("error:")) {
                    data = (String) result;
                    try {
                        JSONObject json = new JSONObject(data);
                        code = json.getInt("code");
                        // code is required, so a body without it falls to -1002 just like
                        // malformed JSON. msg is optional and becomes empty when absent.
                        msg = json.optString("msg");
                    } catch (Exception e) {
                        code = -1002;
                        msg = "DataParseError";
                    }
                }
                Log.i("NPVIPLog", action + " code = " + code);
                // When no listener is set, the answer is only logged.
                if (responseListener != null)
                    responseListener.onResponse(code, msg, data, action.getValue());
            }
        }.execute(vipUrl + action);
    }
}
