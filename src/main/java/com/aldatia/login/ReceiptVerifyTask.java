/*
 * Stores pending purchase receipts as a JSON array in private preferences and checks them one at a
 * time against a server in background tasks. checkBackground loads the array, resets the shared
 * cursor LoginManager2.lastStatus to 0 and calls runBackgroundData, which builds a Bundle from the
 * entry at the cursor and starts one task. The task adds a timestamp and an MD5 signature, posts
 * the fields as a form and hands the JSON reply to onVerifyResult. That handler either deletes the
 * verified receipt and retries the same index or moves the cursor on, then starts the next task,
 * until the cursor passes the end. Static context, url, trade id and activity are shared across
 * the chain, which holds because only one task runs at a time.
 */
package com.aldatia.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.aldatia.common.DebugLog;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ReceiptVerifyTask extends AsyncTask<Bundle, Void, JSONObject>{
    static String TAG = "BACKGROUND";
    /**
     * Static, so setTarget on any instance overwrites the verify URL for every task.
     */
    private static String url                   = "";

    /**
     * Set by setTarget; removeVerifiedReceipt, saveReceipts and the result handler need it, so
     * setTarget must run before they do.
     */
    private static Context  appContext;
    private static SharedPreferences prefs  = null;
    private static String LOG_URL         = "https://api-sdk.game.example/api/Log/SetLog";
    private static Activity currentActivity;
    /**
     * Trade id of the receipt now being verified; the result handler uses it to log and delete the
     * right entry.
     */
    private static String currentTradeId         = "";


    /**
     * Returns the index of the first entry whose nested "jobj" has a matching "tradeid", or -1 for
     * a null array or no match. Entries without those fields are logged and skipped.
     */
    private static int findTradeIndex(String findId, JSONArray jary){
        if(jary==null){return -1;}

        for(int x=0;x<jary.length();x++){
            try{
                JSONObject obj_1 = (JSONObject) jary.get(x);

                JSONObject obj_2 = obj_1.getJSONObject("jobj");
                if(obj_2.getString("tradeid").compareTo(findId)==0){
                    return x;
                }
            }
            catch(JSONException e){
                Log.d(TAG, "JSONException = "+e.toString());
                e.printStackTrace();
            }
        }
        return -1;
    }

    private static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns null when the key is absent or the stored text is not a JSON array. An emptied store
     * holds "", which fails to parse, so it also reads back as null.
     */
    public static JSONArray loadReceipts(Context context) {
        JSONArray b = null;
        prefs = context.getSharedPreferences("GoogleBilling",
                context.MODE_PRIVATE);

        DebugLog.info(TAG, "settings.contains(\"niceplaykeyjson\") = " + prefs.contains("niceplaykeyjson"));
        if (prefs.contains("niceplaykeyjson")) {
            try {
                DebugLog.info(TAG, "readData data = " +prefs.getString("niceplaykeyjson", ""));

                b = new JSONArray(prefs.getString("niceplaykeyjson", ""));

            } catch (JSONException e) {
                Log.d(TAG, "JSONException = "+e.toString());
                e.printStackTrace();

            }
        }

        DebugLog.info(TAG, "b = " + b);
        return b;
    }

    /**
     * prepareUrl is called for its side effect of adding "ts" and "sign" to the bundle; the post
     * goes to the url passed in.
     */
    public static JSONObject verifyReceipt(Context context, Bundle bundle, String url) {
        String prepared = prepareUrl(context, bundle, url);
        DebugLog.debug(TAG, "URL " + prepared);

        return postBundle(url,bundle);
    }

    /**
     * Every bundle value is read as a String. An empty reply, a reply that is not JSON, or any I/O
     * failure all give null.
     */
    private static JSONObject postBundle(String url, Bundle bundle){

        Map<String, String> map = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        DebugLog.debug(TAG,"Post Body " + map.toString());

        try {
            String[] msg        = httpPost(url, map);
            String msg1         = msg[1];

            if(msg1.compareTo("")==0){
                return null;
            }
            else {
                JSONObject jobj     = new JSONObject(msg1);
                return jobj;
            }

        } catch (Exception e1) {
            DebugLog.debug(TAG,"Exception e1 " + e1.toString());
            e1.printStackTrace();
            return null;

        }


    }


    /**
     * The activity is kept for the log calls made later in the chain. Nothing starts when no
     * receipts are stored.
     */
    public static void checkBackground(Activity activity, Context context){
        currentActivity = activity;
        JSONArray jary = ReceiptVerifyTask.loadReceipts(context);
        DebugLog.info(TAG,"jary = "+jary);

        if (jary != null && jary.length() > 0) {
            LoginManager2.lastStatus = 0;
            runBackgroundData(context,jary,LoginManager2.lastStatus);
        }

        DebugLog.info(TAG,"CheckBackground end");
    }


    /**
     * A uid is added only when readGameUid(context, false) is non-empty; otherwise "uid" is sent
     * as an empty string. This runs the HTTP post on the calling thread, so callers use
     * sendLogAsync.
     */
    public static void sendLog(Activity context,String features, String functionName ,String Key1, String status, String msg){

        Bundle bundle = new Bundle();
        bundle.putString("appid"        ,AuthHttpClient.appId);
        bundle.putString("projectname"  ,"Payment");
        bundle.putString("features"     ,features);
        bundle.putString("functionname" ,functionName);

        if(UserDataStore.readGameUid(context,false).compareTo("")== 0
                || UserDataStore.readGameUid(context,false).length()== 0){
            bundle.putString("uid"      ,"");
        }
        else{
            bundle.putString("uid"      ,UserDataStore.readGameUid(context,true));
        }

        bundle.putString("key1"         ,Key1);
        bundle.putString("status"       ,status);
        bundle.putString("message"      ,msg);

        postBundle(ReceiptVerifyTask.LOG_URL,bundle);

    }

    /**
     * pos indexes the stored array. Each entry needs "niceplayverifyurl" and a nested "jobj"
     * object whose fields become the posted form.
     */
    private static void runBackgroundData(Context context,JSONArray jary,int pos){

        try{
            JSONObject jobj;
            String url;
            Bundle bundle;

            DebugLog.info(TAG,"runBackGroundData index "+pos);

            if(jary==null||jary.length()==0){return;}

            // Once pos reaches the end, the cursor is reset to 0 and no further task starts, which
            // ends the chain.
            if(pos<jary.length()){
                jobj        = (JSONObject) jary.get(pos);
                url         = (String) jobj.get("niceplayverifyurl");
                bundle      = bundleFromJson((JSONObject) jobj.get("jobj"));

                currentTradeId = "";
                currentTradeId = bundle.getString("tradeid");


                // A new AsyncTask is needed for every receipt because one instance can be executed
                // only once.
                ReceiptVerifyTask task = new ReceiptVerifyTask();
                task.setTarget(context,url);
                task.execute(bundle);

            }
            else{
                LoginManager2.lastStatus = 0;
            }

        }
        catch(JSONException e){
            DebugLog.info(TAG,"JSONException = "+e.toString());
        }

    }

    /**
     * Example: tradeid "T1" and ts "123" give sign = md5("T1123buy"). A missing tradeid makes the
     * string begin with "null".
     */
    private static void signBundle(Bundle bundle) {
        String ts = currentTimestamp();
        bundle.putString("ts", ts);
        bundle.putString("sign", md5(bundle.getString("tradeid") + ts  + "buy"));
    }

    /**
     * Rebuilds the array without the first matching entry and saves it. Nothing is written when
     * there is no match or no stored array.
     */
    public static void removeVerifiedReceipt(String tradeId) {
        JSONArray data = ReceiptVerifyTask.loadReceipts(appContext);

        JSONArray data1 = new JSONArray();
        if(data==null){return;}

        int removeIndex = findTradeIndex(tradeId,data);
        DebugLog.debug(TAG,"getDeleteVerifyFinishData num = "+removeIndex);

        if(removeIndex != -1) {
            try {
                for (int i = 0; i < data.length(); i++) {
                    if (removeIndex != i) {
                        data1.put(data.get(i));
                    }
                }
                saveReceipts(data1);
            } catch (Exception e) {
                DebugLog.debug(TAG,"getDeleteVerifyFinishData Exception = " + e.toString());
            }
        }
    }

    /**
     * An empty array is stored as "", not "[]", so loadReceipts then returns null.
     */
    public static void saveReceipts(JSONArray data) {

        SharedPreferences.Editor de;

        if(data.length()==0){
            prefs = appContext.getSharedPreferences(
                    "GoogleBilling", Context.MODE_PRIVATE);

            de = prefs.edit().putString("niceplaykeyjson", "");
        }
        else{
            prefs = appContext.getSharedPreferences(
                    "GoogleBilling", Context.MODE_PRIVATE);

            de = prefs.edit().putString("niceplaykeyjson", data.toString());
        }

        de.commit();
    }

    /**
     * Runs on the worker thread and reads the static appContext and url set by setTarget.
     */
    protected JSONObject verifyInBackground(Bundle... params) {
        return verifyReceipt(appContext, params[0], url);

    }

    public void setTarget(Context context, String url) {
        appContext = context;
        // Assigns the static field, so the value is shared by all instances.
        this.url = url;

    }

    /**
     * Runs on the main thread with the reply from postBundle.
     */
    protected void onVerifyResult(JSONObject jObj) {
        super.onPostExecute(jObj);
        if(jObj!=null) {
            DebugLog.debug(TAG,TAG+" msg1:"+jObj.toString());
            try {
                int status = jObj.getInt("Status");

                // Status 1 or -410 counts as verified.
                if (status == 1 || status == -410) {
                    DebugLog.debug(TAG,TAG+" VerifyReceipt success");
                    sendLogAsync(ReceiptVerifyTask.currentActivity,"Google IAP","runBackGroundData",ReceiptVerifyTask.currentTradeId,"Log","VerifyReceipt success");
                    // Deleting shifts later entries down by one, so the cursor stays put. With
                    // receipts [A,B,C] at cursor 0, A is removed and B is verified next at index
                    // 0.
                    removeVerifiedReceipt(ReceiptVerifyTask.currentTradeId);//收據合法 -> delete

                    JSONArray jary = ReceiptVerifyTask.loadReceipts(appContext);
                    DebugLog.debug(TAG,TAG+" VerifyReceiptError: "+status);
                    runBackgroundData(appContext,jary,LoginManager2.lastStatus);

                } else {
                    // A failed receipt stays stored and the cursor moves past it. If [A,B] both
                    // fail, the cursor goes 0, 1, 2, then resets at the end.
                    LoginManager2.lastStatus++;
                    JSONArray jary = ReceiptVerifyTask.loadReceipts(appContext);
                    runBackgroundData(appContext,jary,LoginManager2.lastStatus);

                    sendLogAsync(ReceiptVerifyTask.currentActivity,"Google IAP","runBackGroundData",ReceiptVerifyTask.currentTradeId,"Log","VerifyReceiptError : "+status);
                    DebugLog.debug(TAG,TAG+" VerifyReceiptError: "+status);

                }

            }
            catch(JSONException e){
                // A reply without an integer "Status" is treated like a rejection and skips to the
                // next receipt.
                LoginManager2.lastStatus++;
                JSONArray jary = ReceiptVerifyTask.loadReceipts(appContext);
                runBackgroundData(appContext,jary,LoginManager2.lastStatus);

                sendLogAsync(ReceiptVerifyTask.currentActivity,"Google IAP","runBackGroundData",ReceiptVerifyTask.currentTradeId,"Exception",e.toString());
            }
        } else {
            DebugLog.debug(TAG,"jObj == null");
            // A null reply (network error, empty body or non-JSON body) also skips to the next
            // receipt.
            LoginManager2.lastStatus++;
            JSONArray jary = ReceiptVerifyTask.loadReceipts(appContext);
            runBackgroundData(appContext,jary,LoginManager2.lastStatus);

            sendLogAsync(ReceiptVerifyTask.currentActivity,"Google IAP","runBackGroundData",ReceiptVerifyTask.currentTradeId,"Log","callback json is null");
        }

    }

    /**
     * Runs sendLog on the thread pool so the network call never blocks the main thread; the result
     * is always null and ignored.
     */
    public static void sendLogAsync(Activity context,String features, String functionName ,String Key1, String status, String msg){

        new AsyncTask<Void, Void, JSONObject>(){

            protected JSONObject sendInBackground(Void... params) {
                sendLog(context, features, functionName ,Key1, status, msg);
                return null;

            }
            protected void handleResult(JSONObject result) {
                super.onPostExecute(result);
            }
            protected JSONObject doInBackground(Void... params) {
                return sendInBackground(params);
            }
            protected void onPostExecute(JSONObject result) {
                handleResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // generate usable bundle from JSON object
    private static Bundle bundleFromJson(JSONObject json) throws JSONException {

        // Copies each top-level key of the object into a String extra with getString.
        Bundle bundle = new Bundle();
        @SuppressWarnings("unchecked")
        Iterator<String> iter1 = json.keys();
        while (iter1.hasNext()) {
            String key = iter1.next();
            String value = json.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    // sign the bundle and return URL for submission
    private static String prepareUrl(Context context, Bundle bundle, String url) {
        signBundle(bundle);
        return url;
    }

    // md5 hashing
    private static String md5(String string) {
        // Returns "" if the MD5 algorithm cannot be obtained.
        MessageDigest sMessageDigest = null;
        try {
            sMessageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // Each char is narrowed to its low byte, so only characters up to U+00FF hash the same as
        // their Latin-1 bytes.
        char[] ct = string.toCharArray();
        byte[] bt = new byte[ct.length];
        for (int i = 0; i < ct.length; i++) {
            bt[i] = (byte) ct[i];
        }
        byte[] digest = sMessageDigest.digest(bt);

        StringBuffer hexString = new StringBuffer();
        // Lowercase hex with zero padding, always 32 characters for a 16-byte digest. For example,
        // byte 0x0A becomes "0a".
        for (int i = 0; i < digest.length; i++) {
            int v = digest[i] & 0xFF;
            if (v < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(v));
        }

        return hexString.toString();
    }

    protected void onPostExecute(JSONObject datas) {
        onVerifyResult(datas);
    }

    /**
     * The worker-thread entry point of the AsyncTask; it delegates to verifyInBackground.
     */
    protected JSONObject doInBackground(Bundle... params) {
        return verifyInBackground(params);
    }

    /**
     * Returns {code, body}. "200" here only means the body was non-empty, and "-100000" with ""
     * means it was empty. Connect and read each time out after 10 seconds.
     */
    public static String[] httpPost(String url, Map<String, String> keyValues) throws IOException {

        Log.i(TAG, "httpPost start");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setConnectTimeout(1000 * 10);
        conn.setReadTimeout(1000 * 10);

        String body = "";
        for (String s : keyValues.keySet()) {
            // Values are URL-encoded but keys are not. For example, {a:"x y"} becomes "a=x+y&"
            // before the trailing ampersand is removed.
            body += s + "=" + URLEncoder.encode(keyValues.get(s), "UTF-8") + "&";
        }

        if (!body.isEmpty()) {
            body = stripTrailingAmpersand(body);
        }

        byte[] writebytes = body.getBytes(Charset.forName("UTF-8"));
        conn.setRequestProperty("Content-Length", Integer.toString(writebytes.length));

        conn.connect();
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(writebytes);
        wr.flush();
        wr.close();

        // getInputStream throws for HTTP error statuses, so the IOException reaches postBundle,
        // which returns null.
        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
        String recievedMessage = "";
        String line = null;
        while ((line = br.readLine()) != null) {
            recievedMessage += line + "\n";
        }
        br.close();
        conn.disconnect();
        final String[] sa;

        // Every line read gets a "\n" appended, so a non-empty reply always ends with a newline.
        boolean isOK = !recievedMessage.equals("");
        if(isOK){
            sa = new String[]{"200", recievedMessage};
        }else{
            sa = new String[]{"-100000", ""};
        }

        if (br != null) {
            br.close();
        }
        conn.disconnect();

        return sa;
    }
    private static String stripTrailingAmpersand(String text) {
        if (text != null && text.length() > 0 && text.charAt(text.length() - 1) == '&') {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }


}
