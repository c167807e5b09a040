/*
 * Sends purchase data to a verify URL on a background thread and keeps every unconfirmed request
 * in SharedPreferences ("GoogleBilling", key "niceplaykeyjson") as a JSON array of
 * {niceplayverifyurl, jobj} entries. Callers set the target with setVerifyTarget and then execute
 * the task with a Bundle; doInBackground saves the entry, signs the bundle with a timestamp and
 * MD5 sign and posts it. onPostExecute reads the reply's Status: on 1 or -410 it removes the entry
 * and starts a new task for the next saved one, and on a null or unreadable reply it restarts the
 * first saved entry. Context, URL, trade id and prefs are static, so every instance shares them.
 */
package com.aldatia.niceplaygb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ReceiptVerifier extends AsyncTask<Bundle, Void, JSONObject> {

    String tag = "BACKGROUND";

    /**
     * Read by verify when the task runs, so setVerifyTarget must come before execute; a later
     * setVerifyTarget also changes the value for any task not yet started.
     */
    private static String pendingUrl = "";
    /**
     * Trade id of the most recently sent request; onVerifyResult removes the saved entry with this
     * id once the server accepts it.
     */
    private static String tradeId = "";
    private static Context context;
    private static SharedPreferences prefs;

    /**
     * 搜尋 JSONArray 中是否有相同 tradeid
     *
     * @param tradeid
     * @param datas JSONArray
     * @return index
     */
    private  static int getCurrentDataSameTradeID(String tradeid, JSONArray datas){
        if(datas == null || datas.length()==0) return -1;
        for(int i=0; i< datas.length(); i++){
            try {
                JSONObject data = ((JSONObject) datas.get(i)).getJSONObject("jobj");
                if(data.getString("tradeid").compareTo(tradeid) == 0){
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return -1;
    }

    private static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns the lowercase hex MD5 of the string, or an empty string when the digest cannot be
     * created.
     */
    private static String md5Hex(String str) {
        MessageDigest mdInst;
        try {
            mdInst = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] buff = str.toCharArray();
        byte[] bytes = new byte[buff.length];
        // Each char keeps only its low 8 bits, so the digest covers those bytes and not a UTF-8
        // encoding.
        for (int i = 0; i < buff.length; i++) bytes[i] = (byte) buff[i];
        byte[] digest = mdInst.digest(bytes);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            String h = Integer.toHexString(0xFF & digest[i]);
            // Pads one-digit values, so byte 0x0a gives "0a" and the result always has 32
            // characters.
            if (h.length() < 2) hexString.append("0");
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * 讀取 在 sharedpreferences 上的 data
     *
     * @param context
     */
    public static JSONArray readSavedData(Context context){
        prefs = context.getSharedPreferences("GoogleBilling", 0);
        if(prefs == null) return null;
        if(prefs.contains("niceplaykeyjson")){
            try {
                DebugLog.logInfo("readData data = " + prefs.getString("niceplaykeyjson", ""));
                return new JSONArray( prefs.getString("niceplaykeyjson", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 送 verify 請求。
     *
     * @param url verify URL
     */
    public static JSONObject sendVerifyRequest(Context context, Bundle bundle, String url) {
        // The entry is saved before signing, so the stored jobj has no ts or sign fields, and the
        // save uses the context stored by setVerifyTarget. A JSON error skips the save but still
        // sends the request.
        try {
            tradeId = bundle.getString("tradeid");
            saveData(ReceiptVerifier.context, url, bundleToJson(bundle));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // buildVerifyUrl adds ts and sign to this same bundle, so they are part of the posted
        // body.
        String URL = buildVerifyUrl(context, bundle, url);
        DebugLog.logInfo("URL " + URL);
        return postVerifyBody(url, bundle);
    }

    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            // Bundle.getString yields null for values that are not strings, and JSONObject.put
            // with null stores no key, so such values are not saved.
            json.put(key, bundle.getString(key));
        }
        return json;
    }


    private static JSONObject postVerifyBody(String URL, Bundle body) {
        Map<String, String> postBody = new HashMap<String, String>();
        for (String key : body.keySet()) {
            postBody.put(key, body.getString(key));
        }
        DebugLog.logDebug("Post Body " + postBody.toString());

        try {
            // Element 1 of the result is parsed as the JSON reply; any exception, including a
            // reply that is not JSON, ends with null.
            String[] httpPostResult = HttpUtil.httpPost(URL, postBody);
            String result = httpPostResult[1];
            return new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 存 data
     *
     * @param context, url, data
     */
    public static void saveData(Context context, String url, JSONObject json){
        DebugLog.logInfo("saveData");
        JSONArray newsaveary = null;
        prefs = context.getSharedPreferences("GoogleBilling", 0);
        JSONObject newjsonkey = new JSONObject();
        try {
            newjsonkey.put("niceplayverifyurl", url);
            newjsonkey.put("jobj", json);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logInfo("JSONException : " + e.toString());
        }

        JSONArray newarray = ReceiptVerifier.readSavedData(context);
        if(newarray != null  && newarray.length() != 0){
            int index = -1;
            try {
                // A missing tradeid in the data counts as no match, so the entry is added.
                index = getCurrentDataSameTradeID(json.getString("tradeid").toString(), newarray);
            } catch (JSONException e) {
                index = -1;
                e.printStackTrace();
            }
            if(index == -1){
                newsaveary = new JSONArray();
                try {
                    // The new entry goes first, so the newest unsent request sits at index 0, the
                    // entry that onVerifyResult restarts.
                    newsaveary.put(newjsonkey);
                    for(int i=0; i<newarray.length(); i++){
                        newsaveary.put(newarray.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DebugLog.logInfo("JSONException : " + e.toString());
                }
            }else{
                // An existing entry with the same trade id is kept unchanged; the new url and data
                // are not stored.
                newsaveary = newarray;
            }
        }else{
            newsaveary = new JSONArray();
            newsaveary.put(newjsonkey);
        }
        DebugLog.logInfo("AldaTiaGBillingInBackGround save data = " + newsaveary.toString());
        prefs.edit().putString("niceplaykeyjson", newsaveary.toString()).commit();
        DebugLog.logInfo("AldaTiaGBillingInBackGround data = " + prefs.getString("niceplaykeyjson", ""));
    }

    /**
     * 寫入 JSONArray data
     *
     * @param context, JSONArray
     */
    public static void writeSavedData(Context context, JSONArray datas){
        prefs = context.getSharedPreferences("GoogleBilling",0);
        prefs.edit().putString("niceplaykeyjson", datas.toString()).commit();
    }

    /**
     * Rebuilds a request bundle from a saved jobj; getString turns every value into a string.
     */
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> it = json.keys();
        while (it.hasNext()){
            String key = it.next();
            bundle.putString(key, json.getString(key));
        }
        return bundle;
    }

    /**
     * 建構 Verify URL
     *
     * @param data
     * @return url
     */
    private static String buildVerifyUrl(Context context, Bundle data, String verifyURL) {
        // Changes the caller's bundle in place; the URL is returned unchanged.
        signBundle(data);
        return verifyURL;
    }

    /**
     * 刪除 在 verify 完 List
     *
     * @param tradeID
     */
    public static void removeVerifiedEntry(Context context, String tradeID) {

        JSONArray newarray = readSavedData(context);
        DebugLog.logDebug("JSONArray = " + newarray);
        if (newarray == null || newarray.length() == 0) {
        } else {
            int num = ReceiptVerifier.getCurrentDataSameTradeID(tradeID, newarray);
            DebugLog.logDebug("getDeleteVerifyFinishData num = " + num);

            if (num != -1) {
                try {
                    JSONArray savedData = new JSONArray();
                    for (int i = 0; i < newarray.length(); i++) {
                        if (num != i) {
                            savedData.put(newarray.get(i));
                        }
                    }
                    ReceiptVerifier.writeSavedData(context, savedData);
                } catch (Exception e) {
                    DebugLog.logDebug("getDeleteVerifyFinishData Exception = " + e.toString());
                }

            }
        }
    }

    /**
     * Example: tradeid "T1" with timestamp "123" gives sign md5Hex("T1123buy"); a missing tradeid
     * becomes the text "null" in that concatenation.
     */
    private static void signBundle(Bundle bundle) {
        final String timestamp = currentTimestamp();
        bundle.putString("ts", timestamp);
        bundle.putString("sign", md5Hex(bundle.getString("tradeid") + timestamp + "buy"));
    }

    @Override
    protected JSONObject doInBackground(Bundle... values) {
        return verify(values);
    }

    protected JSONObject verify(Bundle... data) {
        DebugLog.logInfo("Bundle = " + data[0]);
        // Only the first bundle is used; extra arguments to execute are ignored.
        return sendVerifyRequest(ReceiptVerifier.context, data[0], pendingUrl);
    }

    /**
     * 設定 verify 需要的資訊
     *
     * @param context
     * @param verifyUrl
     */
    public void setVerifyTarget(Context context, String verifyUrl) {
        ReceiptVerifier.context = context;
        pendingUrl = verifyUrl;
    }

    @Override
    protected void onPostExecute(JSONObject callback) {
        onVerifyResult(callback);
    }

    /**
     * Status 1 and -410 both count as done and remove the entry. Any other Status only logs. A
     * null reply or one without Status restarts the first saved entry in a new task.
     */
    protected void onVerifyResult(JSONObject msg1) {
        super.onPostExecute(msg1);
        if (msg1 != null) {
            DebugLog.logDebug(tag + " msg1:" + msg1.toString());
            try {
                int bundleresponsecode = msg1.getInt("Status");
                if (bundleresponsecode == 1 || bundleresponsecode == -410) {
                    DebugLog.logDebug(tag + " VerifyReceipt success");
                    ReceiptVerifier.removeVerifiedEntry(context, tradeId);
                    JSONArray newsaveary = ReceiptVerifier.readSavedData(context);
                    // After a removal, the next saved entry gets its own task, so the stored queue
                    // is worked through one request at a time.
                    if(newsaveary.length() !=0 ){
                        DebugLog.logDebug(tag + "newsaveary.length() != 0");
                        JSONObject jobj = (JSONObject) newsaveary.get(0);
                        String url = (String) jobj.get("niceplayverifyurl");
                        Bundle newData = ReceiptVerifier.jsonToBundle((JSONObject) jobj.get("jobj"));
                        ReceiptVerifier verifier = new ReceiptVerifier();
                        verifier.setVerifyTarget(context, url);
                        verifier.execute(newData);
                    }else{
                        DebugLog.logDebug(tag + "newsaveary.length() == 0");
                        prefs = context.getSharedPreferences("GoogleBilling", 0);
                        // Writes an empty string instead of an empty array; readSavedData then
                        // finds the key but cannot parse it and returns null.
                        prefs.edit().putString("niceplaykeyjson", "").commit();
                    }
                }else{
                    DebugLog.logDebug(tag + " VerifyReceiptError: " + bundleresponsecode);
                }
            } catch (JSONException e) {
                // Reached when the reply has no integer Status; the first saved entry, not
                // necessarily the one just sent, is sent again.
                JSONArray newarray = ReceiptVerifier.readSavedData(context);
                if(newarray == null) return;
                try {
                    JSONObject jobj = (JSONObject) newarray.get(0);
                    String url = (String) jobj.get("niceplayverifyurl");
                    Bundle newData = ReceiptVerifier.jsonToBundle((JSONObject) jobj.get("jobj"));
                    ReceiptVerifier verifier = new ReceiptVerifier();
                    verifier.setVerifyTarget(context, url);
                    verifier.execute(newData);
                } catch (JSONException e1) {
                    return;
                }
            }

        } else {
            // A null reply comes from a failed post or an unparsable response; if anything is
            // saved, the first entry is restarted, and each restart that fails again repeats this
            // path.
            JSONArray newarray = ReceiptVerifier.readSavedData(context);
            if(newarray == null ) return;
            try {
                JSONObject jobj = (JSONObject) newarray.get(0);
                String url = (String) jobj.get("niceplayverifyurl");
                Bundle newData = ReceiptVerifier.jsonToBundle((JSONObject) jobj.get("jobj"));
                ReceiptVerifier verifier = new ReceiptVerifier();
                verifier.setVerifyTarget(context, url);
                verifier.execute(newData);
            } catch (JSONException e1) {
                return;
            }
        }
    }

}
