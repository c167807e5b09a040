package com.aldatia.login;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.games.o;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.BaseDialogFragment;
import com.aldatia.common.DebugLog;
import com.aldatia.common.ErrorReporter;
import com.aldatia.toollist_three.floating.FloatingToolList;
import com.aldatia.toollist_three.model.ToolBean;
import com.aldatia.toollist_three.network.BirthdayGiftDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.ui.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager2 {

	private com.google.android.gms.auth.api.signin.c googleSignInClient;
	
	private o gamesClient;
	
	public static int lastStatus;
	private String googleId;
	private String accountId = "";
	private String displayName;
	
	private List<Activity> activityStack;
	
	private Activity activity;
	public static int pendingRequestCode;
	private int language;
	private static boolean isTransferring = false;
	private boolean isFriendsLoaded;
	
	private PromptDialog loadingDialog;
	private PromptDialog errorDialog;
	private MessageDialog dialogBuilder;
	private PromptDialog confirmDialog;
	private boolean isLoginVisible;
	
	FacebookLoginDialog networkChecker;
	public static boolean mInitDone;
	private int retryCount;
	int loginRetry;
	private boolean isTouchEnabled;
	
	public interface ResultListener
	{
		void onResult(int code, String message,Bundle bundle);
	}
	
	public interface EventListener
	{
		void onResult(String event, int code, String message,Bundle bundle);
	}
	
	private LoadingDialog alertDialog;
    private String facebookAppId;
    private String facebookToken;
    private String appVersion;
    private boolean forceLogin;
    private String facebookUserId;
    AuthHttpClient apiClient;
    private String bindAccountId;
    private Bundle maintainBundle;
    private WelcomeToast accountStore;
    private boolean finishedFlag;
    private BaseDialogFragment cacheStore;
    private final String gameKey;
    public static String gameName = "";
    public static String deviceId = "";
    public static int loadedCount;
    public static List<ToolBean> toolItems;
    public static Bitmap closeButtonBitmap;
    public static Bitmap bannerBitmap;
    private FloatingToolList npToolList;
    public static int loginStatus;
    public static String accountId2 = "";
    public static String defaultMessage = "";
    public static String defaultTitle = "";
    public static String memberVersion = "";
    private static int googleSignInRequestCode = 9001;
    
    private void handleResponse(final String response,final int requestType){
        try{
            if (npToolList == null)
                npToolList = FloatingToolList.getInstance3();
            if (toolItems == null)
                toolItems = new ArrayList<ToolBean>();
            Log.d("npToolList", "npToolList.isShowing() = " + npToolList.isShowing());
            if (!npToolList.isShowing()){
                loadedCount = 0;
                toolItems.removeAll(toolItems);
                closeButtonBitmap = null;
                bannerBitmap = null;
                closeButtonBitmap = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "button_banana_close"));
                bannerBitmap = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "monkeypopup"));
                resumeAuth();
            }
        }catch(Exception e){
            Log.i("NPGameLog", e.toString());
            if (alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();
            isFriendsLoaded = false;
        }
    }
    
    private void handleSwitchQuery(String jsonObject,int requestType) {
        try {
            String appId, appMaintainTitle, appMaintainAnnouncement = "";
            int appMaintainType = 0, appMaintainStatus = 0,  SDKLog = 0;
            JSONObject jsonObj = null;
            DebugLog.debug("NPGameLog", "Helmet = " + jsonObject);
            jsonObj = new JSONObject(jsonObject).getJSONObject("ResultObj").getJSONObject("Obj").getJSONArray("MaintainStatus").getJSONObject(0);
            appId = jsonObj.getString("Appid");
            appMaintainType = jsonObj.getInt("MaintainType");
            appMaintainStatus = jsonObj.getInt("MaintainStatus");
            appMaintainTitle = jsonObj.getString("MaintainTitle");
            appMaintainAnnouncement = jsonObj.getString("MaintainAnnouncement");
            SDKLog = Integer.valueOf(jsonObj.getString("SDKLog"));
            pendingRequestCode = SDKLog;
            int privacySwitch = jsonObj.getInt("PrivacySwitch");
            String privacyUrl = jsonObj.getString("PrivacyURL");
            accountId2 = privacyUrl;
            String privacyTerms = jsonObj.getString("MemberURL");
            defaultMessage = privacyTerms;
            String memberUpdateUrl = jsonObj.getString("MemberUpdateURL");
            defaultTitle = memberUpdateUrl;
            memberVersion = jsonObj.getString("MemberVersion");
            this.maintainBundle = null;
            this.maintainBundle = new Bundle();
            this.maintainBundle.putInt("MaintainStatus", appMaintainStatus);
            this.maintainBundle.putString("MaintainTitle", appMaintainTitle);
            this.maintainBundle.putString("MaintainAnnouncement", appMaintainAnnouncement);
            
           if(isAutoLoginDisabled()) {
        	   if (privacySwitch == 1) {
        		   showPrivacyDialog(privacyUrl, privacyTerms, maintainBundle, memberVersion);
        		   return;
        	   }
           } else {
	        	if(isVersionChanged()) {
	        		showMembershipAlertDialog(memberUpdateUrl, maintainBundle, memberVersion);
	        		return;
	        	}
           }
           
           requestMissingPermissions();
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AuthClient", e.toString());
        }
    }
    
    private void pushActivity(Activity activity) {
        activityStack.add(activity);
        Log.d("NPGameLog","activityList:size:" +
        activityStack.size());
    }
    
    private void handleLoginResponse(final String jsonObject)
    {
        startRequest(RequestType.TransferTokenQuery,
                UserDataStore.readOpenId(this.activity, true),
                "GooglePlay", "", "", 
                UserDataStore.readUid(activity, true),
                jsonObject);
    }
    
    private void handleDeactivateResponse(final String jsonObject, final int requestType)
    {
        try
        {
            JSONObject jsonObj = null;
            jsonObj = new JSONObject (jsonObject);
            String account = jsonObj.getString("Account");
            String pwd =(requestType == RequestType.GuestLogin.getValue()&&jsonObj.getString("Password") != null)? jsonObj.getString("Password") : "";
            
            String tokenString = jsonObj.getString("Token");
            AuthHttpClient.fallbackUrl = tokenString;
            String gameUID = jsonObj.getString("NPGameUID");
            Log.d("NPGameLog", "gameUID : "+gameUID);
            String uid = jsonObj.getString("NPUID");
            
            String bindOpenID = "";
            boolean isGP = false, isFB = false;
            if (!jsonObj.isNull("BindingOpenIDArray"))
            {
                bindOpenID = jsonObj.getString("BindingOpenIDArray");
                JSONArray bindJsonArray = new JSONArray(bindOpenID);
                for (int i = 0; i < bindJsonArray.length(); i++)
                {
                    if (bindJsonArray.getString(i).compareTo("GooglePlay") == 0)
                        isGP = true;
                        
                    if (bindJsonArray.getString(i).compareTo("FB") == 0)
                        isFB = true;
                }
                // the binding list is kept only when Google Play is bound
                if (!isGP)
                {
                    bindOpenID = "";
                }
            }
            switch (requestType)
            {
//                Google sign-in
                case 0:
                    Log.d("NPGameLog", "save OpenID");
                    if (UserDataStore.readOpenId(activity, false).compareTo("") != 0 
                            && UserDataStore.readOpenId(activity, false).length() != 0
                            && googleId.compareTo(UserDataStore.readOpenId(activity, true)) != 0)
                    {
                        UserDataStore.clearLoginTokens(activity);
                    }
                    
                    UserDataStore.clearUserData(activity);
                    UserDataStore.saveAccountInfo(activity,googleId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    Log.d("NPGameLog", "into bd dialog");
                    if (UserDataStore.readOpenId(activity, false).compareTo("") != 0
                            && UserDataStore.readOpenId(activity, false).length() != 0)
                    {
                        final Calendar local = Calendar.getInstance();
                        int localYear = local.get(Calendar.YEAR);
                        int localMonth = local.get(Calendar.MONTH) + 1;
                        String showYear = Integer.toString(local.get(Calendar.YEAR));
                        String showMonth = Integer.toString(local.get(Calendar.MONTH) + 1);
                        Log.i("NPGameLog", localYear + " - " + localMonth + " Local : " + showYear + " - " + showMonth);
                        if (UserDataStore.readBirthGiftYear(activity, true).equals(showYear)
                                && UserDataStore.readBirthGiftMonth(activity, true).equals(showMonth))//讀出的資料有. 今年和目前月份相同, 不顯示對話
                        {
                            Log.i("NPGameLog", "Birth gift dialog not show ");
                        }
                        else
                        {
                            getInstance2().checkBirthdaySerial(activity,
                                    BirthdayGiftDialog.LAYOUT_HORIZONTAL,
                                    new BirthdayGiftDialog.ResultListener() {
                                        @Override
                                        public void onResult(int code, String message) {
                                            Log.i("NPGameLog", "show birth gift dialog");

                                        }
                                    });
                        }
                    }
                    
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    break;
//                AccountMigrateLogin
                case 10:
                    Log.d("NPGameLog", "AccountMigrateLogin save OpenID");
                    
                    UserDataStore.clearUserData(activity);
                    UserDataStore.clearLoginTokens(activity);
                    UserDataStore.clearFacebookInfo(activity);
                    logOutFacebook();
                    
                    UserDataStore.saveAccountInfo(activity,googleId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    break;
//                guest login
                case 1:
                    Log.d("NPGameLog", "save Guest");
                    if (UserDataStore.readAccount(activity, false).compareTo("") != 0 
                            && UserDataStore.readAccount(activity, false).length() != 0
                            && account.compareTo(UserDataStore.readAccount(activity, true)) != 0)
                    {
                        UserDataStore.clearLoginTokens(activity);
                    }
                    
                    if (pwd.compareTo("") != 0)
                        UserDataStore.clearUserData(activity);
                    
                    UserDataStore.saveAccountInfo(activity,"",ProfileKey.ALDATIA.toString(),uid,gameUID,account,pwd,bindOpenID,"");
                    
                    if (!UserDataStore.hasAccountCredentials(activity))
                        Log.d("NPGameLog", "save local data fail");
                        
                    accountStore = WelcomeToast.show(activity, account);
                    accountStore.display();
                    break;
//                bind a Google account
                case 3:
                    Log.d("NPGameLog", "bind save OpenID");
                    
                    UserDataStore.clearUserData(activity);
                    UserDataStore.saveAccountInfo(activity,bindAccountId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    break;
                    
//                switch account
                case 9:
                    Log.d("NPGameLog", "switch save OpenID");
                    UserDataStore.clearUserData(activity);
                    UserDataStore.clearLoginTokens(activity);
                    UserDataStore.clearFacebookInfo(activity);
                    logOutFacebook();

                    UserDataStore.saveAccountInfo(activity,googleId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    try {
                        if(forceLogin) {
                        	refresh();
                        }
                    } catch (Exception e) {
                        
                        Log.d("NPGameLog", "Exception switch restart fail");
                        Log.i("AuthClient", e.toString());
                    }
                    break;
                    
                case 8:
                	Log.d("NPGameLog", "QALogin save Guest");
                    if (UserDataStore.readAccount(activity, false).compareTo("") != 0 
                            && UserDataStore.readAccount(activity, false).length() != 0
                            && account.compareTo(UserDataStore.readAccount(activity, true)) != 0)
                    {
                        UserDataStore.clearLoginTokens(activity);
                    }
                    
                    if (pwd.compareTo("") != 0)
                        UserDataStore.clearUserData(activity);
                    
                    UserDataStore.saveAccountInfo(activity,"",ProfileKey.ALDATIA.toString(),uid,gameUID,account,pwd,bindOpenID,"");
                    
                    if (!UserDataStore.hasAccountCredentials(activity))
                        Log.d("NPGameLog", "save local data fail");
                    WelcomeToast.show(activity, account).display();
                    break;
                default:
                    break;
            }
            
            Bundle resultBundle = new Bundle();
            resultBundle.putString(ProfileKey.NPGameUid.toString(), gameUID);
            resultBundle.putString(ProfileKey.TOKEN.toString(), tokenString);
            resultBundle.putBoolean(ProfileKey.IsGooglePlayBinding.toString(), isGP);
            resultBundle.putBoolean(ProfileKey.IsFacebookBinding.toString(), isFB);
            
            if (requestType == RequestType.AccountMigrateLogin.getValue())
            {
                notifyStateWithExtras(12, 0, resultBundle);
            }
            else if (requestType == RequestType.SwitchOpenID.getValue())
            {
                dispatchEvent("NPGoogleSwitch", 25, "switch account successful", resultBundle);
            }
            else if (requestType == RequestType.BindingOpenID.getValue())
            {
                dispatchEvent("AldaTiaLogin", 24, "binding successful", resultBundle);
            }
            else
            {
                if (finishedFlag && isLoginVisible)
                {
                    sendResult(0, resultBundle);
                }
                else
                {
                    dispatchEvent("AldaTiaLogin", 1, "sign in successful", resultBundle);
                    Log.d("NPGameLog", "authCommandType == " + requestType);
                    if (isTouchEnabled)
                        pauseAuth();
                }
            }
            
            finishedFlag = false;
            isLoginVisible = false;
            handleSwitchResponse("GAME_LOGIN",gameUID);
            handleQueryResponse(gameUID);
            
        }
        catch (Exception e)
        {
            Log.d("NPGameLog", "Exception");
            Log.i("NPGameLog", e.toString());
            ReceiptVerifyTask.sendLogAsync(activity, "Facebook_Login",
                    "aldaTiaApiConnection",
                    "Local AuthPosition = " + UserDataStore.readAuthPosition(activity, true), 
                    "Log", e.toString());
            
        }
        
    }
    
    // Looks the given platform up in the stored binding list.
    // -1: the stored binding list could not be parsed.
    // 0: nothing is stored or the platform is not in the list.
    // 1: the platform is in the list.
    private int checkBoundPlatform(final String tokenData)
    {
        if (UserDataStore.readBindingChannel(activity, false).compareTo("") != 0  && UserDataStore.readBindingChannel(activity, false).length() != 0)
        {
            String binding = UserDataStore.readBindingChannel(activity, true);
            JSONArray bindJsonArray = null;
            try 
            {
                bindJsonArray = new JSONArray(binding);
                for (int i = 0; i < bindJsonArray.length(); i++)
                {
                    if (bindJsonArray.getString(i).compareTo(tokenData) == 0)
                        return 1;
                }
                return 0;
            }
            catch (Exception e) 
            {
                return -1;
            }
        }
        else
        {
            return 0;
        }
    }
    
    private void popActivity(Activity activity) {
        activityStack.remove(activity);
        Log.d("NPGameLog","activityList:size:" +
        activityStack.size());
    }
    
    private void handleFacebookResponse(final String jsonObject,final int requestType)
    {
        try {
            JSONObject jsonObj = new JSONObject(jsonObject);
            String tokenCode = jsonObj.getString("AccountTransferToken");
            long timeStamp = System.currentTimeMillis();
            UserDataStore.saveLoginToken(activity, String.valueOf(timeStamp), tokenCode);
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyStateWithExtras(5, 0, (Bundle)null);
                }
            });
        }
        catch (Exception e)
        {
            Log.i("NPGameLog", e.toString());
        }
    }
    
    private boolean isActivityReady(Activity activity)
    {
        Log.i("NPGameLog", "mainActivityFullPath = " + activity.getClass().getName());
        Log.i("NPGameLog", "isMainActivity = " + activity.getClass().getName().compareTo(appVersion));
        return activity.getClass().getName().compareTo(appVersion) == 0 ? true : false;
    }
    
    private Activity getActivity()
    {
    	
        if (activityStack != null && !activityStack.isEmpty())
            return activityStack.get(activityStack.size() - 1);
        else
            return null;
    }
    
    private boolean isActivityAlive(Activity activity)
    {
        Set<String> categoriesName = activity.getIntent().getCategories();
        if (categoriesName != null)
        {
            for (String category : categoriesName.toArray(new String[categoriesName.size()]))
            {
                if (!category.equals("android.intent.category.LAUNCHER"))
                {
                    Log.i("NPGameLog", activity.getLocalClassName() + " is not Launcher");
                    return false;
                }
            }
        }
        else
        {
            Log.i("NPGameLog", activity.getLocalClassName() + " categories = null");
            return false;
        }

        return true;
    }
    
    private String getIntentQuery()
    {
        try
        {
            Uri intentUri = null;
            if (activity != null && activity.getIntent() != null && activity.getIntent().getAction().equalsIgnoreCase("com.aldatia.action"))
            {
                intentUri = activity.getIntent().getData();
                if (intentUri != null)
                {
                    String querystr = intentUri.getQuery();
                    Log.i("NPGameLog", "getquerystr is " + querystr);
                    return querystr;
                }
                else
                {
                    Log.i("NPGameLog", "outsite intent uri is null");
                }
            }
            else
            {
                Log.i("NPGameLog", "outsite intent is null");
            }
        }
        catch (Exception e)
        {
            Log.d("NPGameLog", e.toString());
        }
        
        return "";
    }
    
    private boolean isEntryActivity(Activity activity)
    {
        if (appVersion.compareTo("") != 0 && appVersion.length() != 0)
        {
            if (!isActivityReady(activity))
                return false;
        }
        else
        {
            if (!isActivityAlive(activity))
                return false;
        }
        
        return true;
    }

    
    
    private void startSignInIntent() {
        activity.startActivityForResult(googleSignInClient.a(), googleSignInRequestCode);
    }
    
    private void initLanguage(Activity activity)
    {
        int localLanguage = 0;
        Log.d("NPGameLog", "nLanguage = " + language);
        if (UserDataStore.readLanguage(activity, false).compareTo("") != 0 && UserDataStore.readLanguage(activity, false).length() != 0)
        {
            Log.d("NPGameLog", "init local language");
            setState(Integer.parseInt(UserDataStore.readLanguage(activity, true)));
            localLanguage = Integer.parseInt(UserDataStore.readLanguage(activity, true));
        }
        else
        {
            Log.d("NPGameLog", "init language = " + language);
            if (language < 0)
                language = retryCount;
            setState(language);
            localLanguage =  language;
        }
        setFirebaseTopicLanguage(localLanguage);
    }
    
    private void signOut2() {
        Log.d("NPGameLog", "signOut()");
        googleSignInClient.c().a(activity, new com.google.android.gms.d.c<Void>() {
            @Override
            public void a(com.google.android.gms.d.h<Void> task) {
                boolean isSuccessful = task.b();

                if (isSuccessful) {
                    Log.d("NPGameLog", "signOut(): success");
                    dispatchEvent("AldaTiaLogin", 0, "登出成功", null);
                }else {
                	Log.d("NPGameLog", task.e().toString());
                }
                dismissLoading();
            }
        });
    }
    
    private void checkNetworkBeforeLogin(Activity activity)
    {
        if (!apiClient.isNetworkAvailable())
        {
            dispatchEvent("AldaTiaLogin", -500, "Network error", null);
            clearSession();
        }
        else
        {
            if (loadingDialog != null && loadingDialog.isShowing())
                return;
            if (confirmDialog != null && confirmDialog.isShowing())
                return;
            if (dialogBuilder != null && dialogBuilder.isShowing())
                return;
            
            applyLanguage();
        }
    }
    
    private void dismissLoading() {
        Log.d("NPGameLog", "onDisconnected()");
        gamesClient = null;
    }
    
    private void showLoginError(Activity activity)
    {
        UserDataStore.logUserData(activity);
        isTransferring = false;
        Log.i("NPGameLog", "Login Start");
        if (mInitDone)
        {
            String account = "";
            String pwd = "";
            RequestType requestType;
            if (getIntentQuery().compareTo("") != 0 || getIntentQuery().length() > 0)
            {
                Log.i("NPGameLog", "QALogin from test");
                String[] infoArray = getIntentQuery().split("_");
                account = infoArray[0];
                pwd = infoArray[1];
                if (account.compareTo("") == 0 && account.length() == 0 
                        && pwd.compareTo("") == 0 && pwd.length() == 0)
                {
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginManager2.this.activity, "QALogin登入失敗", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                
                requestType = RequestType.QALogin;
                startRequest(requestType, "", "", account, pwd);
            }
            else
            {
                if (isFirstSignIn())
                {
                    Log.d("NPGameLog", "isFirstSign - after");
                    if (isGooglePlayInstalled())
                    {
                        onPause();
                    }
                    else
                    {
                        requestType = RequestType.GuestLogin;
                        startRequest(requestType, "", "", account, pwd);
                    }
                }
                else
                {
                    Log.i("NPGameLog", "is not first sign");
                    if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0 && UserDataStore.readFbOpenId(this.activity, false).length() != 0)
                    {//登入傳送FB的位置1
                        facebookAppId = AndroidUtils.getString(this.activity, "facebook_app_id");
                        facebookToken = UserDataStore.readFbOpenId(this.activity, true);
                        facebookUserId = UserDataStore.readFbName(this.activity, true);
                        startRequest(RequestType.FBLogin, "", "", account, pwd, "", "", "", "", facebookAppId, facebookToken);
                    }
                    else
                    {
                        if (UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.GOOGLE.toString()) == 0)
                        {
                            requestType = RequestType.GuestLogin;
                            
                            if (isGooglePlayInstalled())
                            {
                                onPause();
                            }
                            else
                            {
                                startRequest(requestType, "", "", account, pwd);
                            }
                        }
                        else if (UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.ALDATIA.toString()) == 0)
                        {
                            requestType = RequestType.GuestLogin;
                            account = UserDataStore.readAccount(activity, true);
                            pwd = UserDataStore.readPassword(activity, true);
                            
                            startRequest(requestType, "", "", account, pwd);
                        }
                        else
                        {
                            Log.d("test", "AuthPosition = " + UserDataStore.readAuthPosition(activity, true));
                        }
                    }
                }
            }
        }
        else
        {
            Log.d("NPGameLog", "not init");
        }
    }
    
    private void onActivityStop(Activity stoppedActivity)
    {
        Log.i("NPGameLog", "isOnStop = true");
        isLoginVisible = true;
        isTransferring = true;
        Log.d("NPGameLog", "onStop(): disconnecting");
        
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        
        if (errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
        
        if (cacheStore != null && cacheStore.getDialog() != null && cacheStore.getDialog().isShowing())
        {
            cacheStore.getDialog().dismiss();
            cacheStore = null;
        }
    }
    
    private boolean isGooglePlayInstalled()
    {
        List<PackageInfo> packageInfo = activity.getApplication().getPackageManager().getInstalledPackages(0);
        
        for (PackageInfo info : packageInfo)
        {
            if (!info.packageName.equals("com.google.market") && !info.packageName.equals("com.android.vending"))
                continue;
            
            Log.i("NPGameLog", "GooglePlayApp exist");
            return true;
        }
        ErrorReporter.report(activity, "Google Auth", "checkGooglePlayAppInstalled", "", "Log", "GooglePlayApp not exist");
        Log.i("NPGameLog", "GooglePlayApp not exist");
        return false;
    }

    
    private boolean isFirstSignIn()
    {
        try
        {
            if (UserDataStore.readAuthPosition(activity, false).equalsIgnoreCase("") || UserDataStore.readAuthPosition(activity, false).length() == 0)
            {
                if (UserDataStore.readFbOpenId(activity, false).equalsIgnoreCase("") || UserDataStore.readFbOpenId(activity, false).length() == 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            ErrorReporter.report(activity, "Google Auth", "isFirstSign", "", "Exception", e.toString());
            return true;
        }
    }


}
