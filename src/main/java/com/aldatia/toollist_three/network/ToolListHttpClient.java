/*
 * Calls the tool-list backend for an activity and hands each result to one callback per feature
 * group (banner, announcements, customer service, member, QR login, verify, VIP, VIP store,
 * pre-login). Public fetch and request methods build query or form parameters on the calling
 * thread, check credentials and connectivity, then start a worker thread that runs httpGet,
 * httpPost or the fast-login flow. Workers never call callbacks themselves; they post a Message
 * whose Bundle carries Code (1 success, 2 bad HTTP status, 3 exception), ToolType (the endpoint
 * code) and a payload. getHandler and postHandler receive it on their own thread and either parse
 * the JSON (parseJsonResponse) or report an error code (dispatchResult). requestParams, postData
 * and currentActivity are per-instance and overwritten by every request, and a group's callback
 * must be set before its first request.
 */
package com.aldatia.toollist_three.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import com.aldatia.common.AndroidUtils;
import com.aldatia.common.DebugLog;
import com.aldatia.common.HttpPoster;
import com.aldatia.vip.ApiAction;
import com.aldatia.vip.SdkState;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.model.ToolCell;

public class ToolListHttpClient
{
	/**
	 * Tag for most log lines here; a few calls pass the same text as a literal instead of using
	 * this field.
	 */
	final String logTag = "ToollistLog";
	/**
	 * Set by requestVipConnection and requestToolListWithParams; later used for UserDataStore
	 * reads, the login flow and the dialog. It stays null until one of those runs.
	 */
	private Activity currentActivity;
	/**
	 * Activity given to the constructor; used for locale, package name, connectivity checks and
	 * open-ID reads.
	 */
	private Activity activity;

	/**
	 * Each callback receives results for its group of endpoints from the routing in
	 * dispatchResult, parseJsonResponse and the early-failure branches, so it must be set before a
	 * request in its group completes.
	 */
	private ToolListHttpClient.BannerCallback bannerCallback;
	private ToolListHttpClient.AnnouncementCallback announcementCallback;
	private ToolListHttpClient.MemberCallback memberCallback;
	private ToolListHttpClient.VerifyCodeCallback verifyCallback;
	private ToolListHttpClient.QRCodeLoginCallback qrCodeLoginCallback;
	private ToolListHttpClient.CustomerServiceCallback customerServiceCallback;
	private ToolListHttpClient.VipCallback vipCallback;
	private ToolListHttpClient.VipStoreCallback vipStoreCallback;
	private ToolListHttpClient.PreLoginModalCallback preLoginCallback;
	/**
	 * Rebuilt by each request method. Workers capture a local reference, so rebuilding it for a
	 * later call does not change what an already-started worker sends.
	 */
	private Map<String, String> requestParams = null;
	private ApiEndpoint currentToolType;
	/**
	 * Filled only for QRCodeLogin, where it holds the single encrypted "Data" entry that the
	 * worker posts instead of requestParams.
	 */
	private Map<String, String> postData = null;

	/**
	 * All callback interfaces share one shape: status is the server's Status/code on success or a
	 * local negative code (-500 no network, -501 missing app credentials, -1000 exception, -1001
	 * bad HTTP status, -100099 unknown message code); value is the raw JSON body on success and ""
	 * otherwise; the last argument is the endpoint code.
	 */
	public interface PreLoginModalCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}
	public interface VipStoreCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}
	public interface VipCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	public interface BannerCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	public interface AnnouncementCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	public interface CustomerServiceCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	public interface QRCodeLoginCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	public interface VerifyCodeCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	public interface MemberCallback
	{
		void onResult(int status, String msgTemp, String value, int toolListCommandType);
	}

	/**
	 * Reports an error that has no body to the callback of the command's group, always with an
	 * empty value. The chain is tested in order and a code that matches no group reaches no
	 * callback.
	 */
	private void dispatchResult(int resultCode, int commandCode, String msgTemp)
	{
		if (commandCode == ApiEndpoint.GetToollistBanner.getCode())
		{
			bannerCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.GetAnnouncementListMainPage.getCode()
				|| commandCode == ApiEndpoint.GetAnnouncementListSecondPage.getCode())
		{
			announcementCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.GetCustomerServicePage.getCode()
				|| commandCode == ApiEndpoint.CSQuestionType.getCode()
				|| commandCode == ApiEndpoint.GetCustomerServicesInfo.getCode()
				|| commandCode == ApiEndpoint.CheckBinded.getCode()
				|| commandCode == ApiEndpoint.CSUploadPicture.getCode())
		{
			customerServiceCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.CheckVerifyCode.getCode()
				|| commandCode == ApiEndpoint.BindPhoneAccount.getCode())
		{
			verifyCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.QRCodeLogin.getCode())
		{
			qrCodeLoginCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.GameToolsVVIPMainTitle.getCode()
				|| commandCode == ApiEndpoint.GetVIPMemberQualifications.getCode()
				|| commandCode == ApiEndpoint.GameToolsVVIPNewDiscountInfo.getCode()
				|| commandCode == ApiEndpoint.GetVIPGiftListInfo.getCode())
		{
			vipCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.VIPStoreLink.getCode())
		{
			vipStoreCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.GetMemberListItemTitle.getCode()
				|| commandCode == ApiEndpoint.FastLogin.getCode() )
		{
			memberCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
		else if (commandCode == ApiEndpoint.PreLoginModal.getCode() )
		{
			preLoginCallback.onResult(resultCode, msgTemp, "", commandCode);
		}
	}

	/**
	 * Turns a successful response body into a callback call. The first matching branch wins, so
	 * order matters when two groups could share a code. Most endpoints carry their result in
	 * "Status", read as a string and parsed; CheckBinded and GetVIPMemberQualifications use
	 * "code"; the verify group reads an int "code" plus "msg" and passes that server message on.
	 * Example: body {"Status":"1"} for the banner endpoint calls bannerCallback.onResult(1, fixed
	 * text, whole body, banner code).
	 */
	private void parseJsonResponse(int commandCode, String jsonData)
	{
		try
		{
			Log.i("NPToolNetWork", "qa");
			JSONObject cmdjsonObject = new JSONObject(jsonData);
			Log.i("ToollistLog", "toolListCommandType : " + commandCode);
			if (commandCode == ApiEndpoint.GetToollistBanner.getCode())
			{

				// Reading with getString then parseInt accepts Status sent as a JSON string or as
				// an integer; a non-numeric value throws and falls to the catch below.
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				bannerCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GetAnnouncementListMainPage.getCode()
					|| commandCode == ApiEndpoint.GetAnnouncementListSecondPage.getCode())
			{

				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				announcementCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GetCustomerServicePage.getCode()
					|| commandCode == ApiEndpoint.CSQuestionType.getCode()
					|| commandCode == ApiEndpoint.GetCustomerServicesInfo.getCode()
					|| commandCode == ApiEndpoint.CSUploadPicture.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				customerServiceCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.CheckBinded.getCode())
			{
				// CheckBinded replies with a lowercase "code" field rather than "Status", yet
				// still reports to the customer-service callback.
				int intResult = Integer.parseInt(cmdjsonObject.getString("code"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				customerServiceCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GetMemberListItemTitle.getCode()
					|| commandCode == ApiEndpoint.FastLogin.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				memberCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GameToolsVVIPMainTitle.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				vipCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GetVIPMemberQualifications.getCode())
			{
				// VIP qualification replies also use "code", while the other VIP endpoints use
				// "Status".
				int intResult = Integer.parseInt(cmdjsonObject.getString("code"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				vipCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GameToolsVVIPNewDiscountInfo.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				vipCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.GetVIPGiftListInfo.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				vipCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.VIPStoreLink.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				vipStoreCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.PreLoginModal.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				preLoginCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.QRCodeLogin.getCode())
			{
				int intResult = Integer.parseInt(cmdjsonObject.getString("Status"));
				Log.i("ToollistLog", "code : " + intResult);
				String msgTemp = "連線回傳";

				qrCodeLoginCallback.onResult(intResult, msgTemp, jsonData, commandCode);
			}

			else if (commandCode == ApiEndpoint.CheckVerifyCode.getCode())
			{
				// Verify-group replies supply their own message text, which replaces the fixed
				// connection text the other branches pass.
				int result = cmdjsonObject.getInt("code");
				String msg = cmdjsonObject.getString("msg");
				Log.d(logTag, "code = " + result);
				verifyCallback.onResult(result, msg, jsonData, commandCode);
			}
			else if (commandCode == ApiEndpoint.BindPhoneAccount.getCode())
			{
				int result = cmdjsonObject.getInt("code");
				String msg = cmdjsonObject.getString("msg");
				Log.d(logTag, "code = " + result);
				verifyCallback.onResult(result, msg, jsonData, commandCode);
			}
			else if (commandCode == ApiAction.FianlCheckBinded.getCode())
			{
				int result = cmdjsonObject.getInt("code");
				String msg = cmdjsonObject.getString("msg");
				Log.d(logTag, "code = " + result);
				verifyCallback.onResult(result, msg, jsonData, commandCode);
			}
		}
		catch (Exception ex)
		{
			// Malformed JSON, a missing key or a non-numeric status ends here: it is only logged
			// and no callback fires for that response.
			Log.d(logTag, "Exception = " + ex.toString());
		}
	}

	/**
	 * The Handler fields are initialised before this body runs, and a no-argument Handler binds to
	 * the Looper of the constructing thread, so the client must be created on a thread that has
	 * one, normally the main thread.
	 */
	public ToolListHttpClient(Activity activity)
	{
		this.activity = activity;
		Log.i(logTag, "ToolListHttpClient Activity = " + activity);
	}

	/**
	 * Each setter replaces any earlier callback; one callback serves every endpoint in its group.
	 */
	public void setBannerCallback(ToolListHttpClient.BannerCallback callback)
	{
		bannerCallback = callback;
	}

	public void setAnnouncementCallback(ToolListHttpClient.AnnouncementCallback callback) {
		announcementCallback = callback;
	}
	public void setMemberCallback(ToolListHttpClient.MemberCallback callback) {
		memberCallback = callback;
	}
	public void setVerifyCallback(ToolListHttpClient.VerifyCodeCallback callback) {
		verifyCallback = callback;
	}

	public void setPreLoginCallback(PreLoginModalCallback callback) {
		preLoginCallback = callback;
	}
	public void setQrCodeLoginCallback(ToolListHttpClient.QRCodeLoginCallback callback) {
		qrCodeLoginCallback = callback;
	}
	public void setCustomerServiceCallback(ToolListHttpClient.CustomerServiceCallback callback) {
		customerServiceCallback = callback;
	}
	public void setVipCallback(ToolListHttpClient.VipCallback callback) {
		vipCallback = callback;
	}
	public void setVipStoreCallback(ToolListHttpClient.VipStoreCallback callback) {
		vipStoreCallback = callback;
	}

	/**
	 * GET request for the VIP main title; values are appended to the query without URL encoding.
	 * AuthHttpClient.requestInProgress is raised in the worker and cleared by httpGet's finally
	 * block; the result reaches vipCallback through getHandler.
	 */
	public void fetchVipMainTitle()
	{
		StringBuilder urlAddress = new StringBuilder();
		urlAddress.append("https://api-sdk.gameplatform.example/api/ToolList/GameToolsVVIPMainTitle?");
		urlAddress.append("AppID=");
		urlAddress.append(AuthHttpClient.appId);
		urlAddress.append("&Language=");
		urlAddress.append(AndroidUtils.getLocale(activity).toString());
		urlAddress.append("&GameUid=");
		urlAddress.append(UserDataStore.readGameUid(activity, true));
		urlAddress.append("&OStype=1");
		urlAddress.append("&ToolListVersion=3");
		DebugLog.debug(logTag,"get url = "+urlAddress.toString());
		// A final reference is needed because the anonymous Runnable can only capture effectively
		// final locals.
		final StringBuilder url = urlAddress;
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				AuthHttpClient.requestInProgress = true;
				httpGet(ApiEndpoint.GameToolsVVIPMainTitle,url.toString());
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * GET request for the pre-login modal, with preappid appended exactly as given; the worker
	 * raises SdkState.loading before the call and the result reaches preLoginCallback.
	 */
	public void fetchPreLoginModal(String preappid)
	{
		StringBuilder urlAddress = new StringBuilder();
		urlAddress.append("https://api-sdk.gameplatform.example/api/ToolList/PreLoginModal_Get?");
		urlAddress.append("AppID=");
		urlAddress.append(AuthHttpClient.appId);
		urlAddress.append("&OSType=");
		urlAddress.append("1");
		urlAddress.append("&PreAppID=");
		urlAddress.append(preappid);

		urlAddress.append("&UID=");
		urlAddress.append(UserDataStore.readUid(activity, true));

		urlAddress.append("&Language=");
		urlAddress.append(AndroidUtils.getLocale(activity).toString());

		DebugLog.debug(logTag,"get url = "+urlAddress.toString());
		final StringBuilder url = urlAddress;
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				SdkState.loading=true;
				httpGet(ApiEndpoint.PreLoginModal,url.toString());
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * GET request for VIP discount info, carrying only AppID and Language; handled like
	 * fetchVipMainTitle.
	 */
	public void fetchVipNewDiscountInfo()
	{
		StringBuilder urlAddress = new StringBuilder();
		urlAddress.append("https://api-sdk.gameplatform.example/api/ToolList/GameToolsVVIPNewDiscountInfo?");
		urlAddress.append("AppID=");
		urlAddress.append(AuthHttpClient.appId);
		urlAddress.append("&Language=");
		urlAddress.append(AndroidUtils.getLocale(activity).toString());
		DebugLog.debug(logTag,"get url = "+urlAddress.toString());
		final StringBuilder url = urlAddress;
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				AuthHttpClient.requestInProgress = true;
				httpGet(ApiEndpoint.GameToolsVVIPNewDiscountInfo,url.toString());
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Runs on a worker thread. It opens the connection with 15-second connect and read timeouts,
	 * and on HTTP 200 reads the whole body and posts Code 1; any other status posts Code 2 with
	 * "Get Error : <status>", and any exception posts Code 3 with the exception text. In every
	 * case the connection is closed and requestInProgress cleared in finally.
	 */
	private void httpGet(ApiEndpoint commandType, String url) {

		Log.i(logTag,commandType+" httpGET start");

		HttpURLConnection conn = null;
		try
		{
			if(!LoginManager2.enabled){
				if(url.contains("https")){
					url = url.replace("https", "http");
				}
			}

			URL urlE = new URL(url);
			conn = (HttpURLConnection) urlE.openConnection();
			conn.setReadTimeout(15*1000);
			conn.setConnectTimeout(15*1000);
			// getResponseCode sends the request and waits for the status line, so timeouts and I/O
			// failures surface here and go to the catch.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = null;
				in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				StringBuffer buffer = new StringBuffer();
				String line = "";
				// readLine strips line terminators, so a multi-line body is joined into one line;
				// JSON still parses because whitespace between tokens is optional.
				while ((line = reader.readLine()) != null)
				{
					buffer.append(line);
				}
				reader.close();
				in.close();
				AuthHttpClient.requestInProgress = false;
				String streamStringBuff=buffer.toString();
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 1);
				data.putString("ToolValue", streamStringBuff);
				data.putInt("ToolType", commandType.getCode());
				msg.setData(data);
				// sendMessage hands the result to getHandler's thread, where callbacks may touch
				// the UI.
				getHandler.sendMessage(msg);
			}
			else
			{
				Log.i(logTag,"getResponseCode != HttpsURLConnection.HTTP_OK ");
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 2);
				// The status was already read once; HttpURLConnection keeps it, so this second
				// call does not send a new request.
				data.putString("ToolValue", "Get Error : "+ conn.getResponseCode());
				data.putInt("ToolType", commandType.getCode());
				msg.setData(data);
				getHandler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i(logTag, "Exception : "+e.toString());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("Code", 3);
			data.putString("ToolValue", "Get Exception : "+ e.toString());
			data.putInt("ToolType", commandType.getCode());
			msg.setData(data);
			getHandler.sendMessage(msg);
		}
		finally
		{
			// Runs after success, error and exception alike, so the connection is always released
			// and the flag always lowered.
			if (conn != null)
				conn.disconnect();
			AuthHttpClient.requestInProgress = false;
			Log.i(logTag,commandType+" httpGET end");
		}
	}

	/**
	 * Static, so one flag is shared by every instance: raised by the requestToolListWithParams
	 * worker and lowered by httpPost on both its success and failure paths.
	 */
	public static boolean requestInFlight =false;

	/**
	 * Uploads pictures and form fields as one multipart POST on the caller's own thread, so it
	 * must be called off the main thread. Only picList entries whose text names an existing
	 * regular file are sent; others are dropped silently. Appid, Uid and Language are written into
	 * the caller's dialogParams map. The result goes through postHandler under commandType, so it
	 * reaches whichever callback that type routes to.
	 */
	public void uploadFile(final ApiEndpoint commandType, List<ToolCell> picList, final Map<String, String> dialogParams)
	{
		List<String> pathList = new ArrayList<String>();
		for(ToolCell item : picList)
		{
			if(new File(item.getText()).isFile()) pathList.add(item.getText());
		}

		dialogParams.put("Appid", AuthHttpClient.appId);
		dialogParams.put("Uid", UserDataStore.readUid(currentActivity, true));
		dialogParams.put("Language", AndroidUtils.getLocale(activity).toString());

		for (String item:pathList)
		{
			Log.d(logTag, "picture = " + item);
		}
		for (Map.Entry<String, String> field : dialogParams.entrySet()){
			Log.d(logTag, "Key = " + field.getKey() + " , values = " + field.getValue());
		}

		int serverResponseCode = 0;

		DataOutputStream dataOutputStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The same boundary is declared in Content-Type; each part starts with "--" plus boundary
		// plus CRLF and the body ends with "--" plus boundary plus "--".
		String boundary = "*****";

		int bytesRead, bytesAvailable, bufferSize;
		// Caps each read at 1 MiB, so a 2.5 MiB file is copied as chunks of 1 MiB, 1 MiB and 0.5
		// MiB.
		int maxBufferSize = 1024 * 1024;
		try
		{
			URL url = new URL("https://api-sdk.gameplatform.example/api/CSTools/PostFile");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);

			httpUrlConnection.setRequestMethod("POST");

			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
			httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			dataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());

			int count = 0;
			FileInputStream fileInputStream;
			while (count < pathList.size())
			{
				Log.d(logTag, "uri = " + pathList.get(count));

				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				// Every file part uses the same field name, and the filename sent is the full
				// local path.
				dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + pathList.get(count) + "\"" + lineEnd);
				dataOutputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
				dataOutputStream.writeBytes(lineEnd);

				fileInputStream = new FileInputStream(pathList.get(count));
				// Each pass sizes its chunk as min(available, 1 MiB); when available reaches 0 the
				// read asks for 0 bytes, returns 0 and ends the loop.
				bytesAvailable = fileInputStream.available();

				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				while (bytesRead > 0)
				{
					dataOutputStream.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				fileInputStream.close();
				dataOutputStream.writeBytes(lineEnd);
				count++;
			}

			// Plain fields follow all file parts, each with its value on the line after a blank
			// line.
			for (Map.Entry<String, String> field : dialogParams.entrySet()){

				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + lineEnd);

				dataOutputStream.writeBytes(lineEnd);
				dataOutputStream.writeBytes(field.getValue()+lineEnd);
			}

			// The closing delimiter has "--" after the boundary, which marks the end of the
			// multipart body.
			dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Reading the status completes the upload and waits for the server's reply.
			serverResponseCode = httpUrlConnection.getResponseCode();
			String serverResponseMessage = httpUrlConnection.getResponseMessage();

			Log.i("uploadFile", "HTTP Response is : " + serverResponseMessage + ": " + serverResponseCode);

			BufferedReader bufferedReader = null;
			if (serverResponseCode == 200){

				bufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

				StringBuilder response = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null)
				{
					// Lines are re-joined with CRLF here, unlike httpGet, which joins them with
					// nothing.
					response.append(line).append("\r\n");
				}
				Log.d(logTag, "response.toString() = " + response.toString());
				String cmdstr = response.toString();
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 1);
				data.putInt("ToolType", commandType.getCode());
				data.putString("ToolValue", cmdstr);
				msg.setData(data);
				postHandler.sendMessage(msg);
			}
			else
			{
				Log.i(logTag, "status NO OK");
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 2);
				data.putInt("ToolType", commandType.getCode());
				// The non-200 branch puts its text under ToolStatusCode, the key postHandler reads
				// for Code 2.
				data.putString("ToolStatusCode", "ServerHttpStatusError : " + -100000);
				msg.setData(data);
				postHandler.sendMessage(msg);
			}

			if (bufferedReader != null)
				bufferedReader.close();
			dataOutputStream.flush();
			dataOutputStream.close();
			dataOutputStream = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(logTag, "Upload file to server Exception , Exception : " + ex.toString());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("Code", 3);
			data.putInt("ToolType", commandType.getCode());
			data.putString("ToolException", "HttpPostError");
			msg.setData(data);
			postHandler.sendMessage(msg);
		}
	}

	/**
	 * True when a Wi-Fi or mobile network is connected or connecting; any other transport type
	 * makes this return false. Uses the constructor's activity, not the one passed to the request
	 * methods.
	 */
	private boolean isNetworkAvailable()
	{
		Log.d(logTag,"Activity = "+ activity);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting())
			return true;
		NetworkInfo mobileNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting())
			return true;
		return false;
	}

	/**
	 * False when appId or appKey is null or empty; request methods check this before building
	 * parameters.
	 */
	private boolean hasAppCredentials()
	{
		boolean bSuccess = true;
		if (AuthHttpClient.appId == null || AuthHttpClient.appKey == null || AuthHttpClient.appId.length() == 0 || AuthHttpClient.appKey.length() == 0)
			bSuccess = false;
		return bSuccess;
	}

	/**
	 * Sends phone-binding and verify requests. A network failure calls verifyCallback
	 * synchronously with -500 whatever the command; app credentials are not checked here. Every
	 * string argument must be non-null, because compareTo is called on each, and an empty string
	 * leaves that parameter out. In the worker, a command other than the four listed sends
	 * nothing.
	 */
	public void requestVipConnection(Activity activity, final ApiEndpoint commandType, final String UID, final String AppID, final String PhoneNumber, final String Code,
									 final String bindType,final String language)
	{
		Log.d(logTag, "start vipHttpConnection");
		this.currentActivity = activity;
		currentToolType = commandType;
		if (!isNetworkAvailable())
		{
			verifyCallback.onResult(-500, "網路連線失敗","",commandType.getCode());
			return;
		}
		requestParams = new HashMap<String, String>();
		// compareTo("") is non-zero exactly when the string is non-empty.
		if (UID.compareTo("") != 0)
			requestParams.put("UID", UID);
		if (AppID.compareTo("") != 0)
			requestParams.put("AppID", AppID);
		if (PhoneNumber.compareTo("") != 0)
			requestParams.put("PhoneNumber", PhoneNumber);
		if (language.compareTo("") != 0)
			requestParams.put("Language", language);
		if (Code.compareTo("") != 0)
			requestParams.put("Code", Code);
		if (bindType.compareTo("") != 0)
			requestParams.put("BindType", bindType);

		for (String key : requestParams.keySet() )
		{
			DebugLog.info(logTag, " 參數: KEY = " + key + " " + ", Value = " +  requestParams.get(key));
		}

		// Captured so the worker posts this call's map even if a later call reassigns
		// requestParams first.
		final Map<String, String> params = requestParams;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The loading flag is raised in the worker before the POST starts.
				SdkState.loading = true;
				switch (commandType)
				{
					case CheckVerifyCode:
						Log.i(logTag, "UrlType = CheckVerifyCode");
						httpPost(commandType, "https://api.gameplatform.example/API/PhoneMemberBind/CheckVerifyCode", params);
						break;
					case CheckBinded:
						Log.i(logTag, "UrlType = CheckBinded");
						httpPost(commandType, "https://api.gameplatform.example/API/PhoneMemberBind/CheckBinded", params);
						break;
					case BindPhoneAccount:
						Log.i(logTag, "UrlType = BindPhoneAccount");
						httpPost(commandType, "https://api.gameplatform.example/API/PhoneMemberBind/BindPhoneAccount", params);
						break;
					case PreLoginModal:
						Log.i(logTag, "UrlType = PreLoginModal");
						httpPost(commandType, "https://api-sdk.gameplatform.example/api/ToolList/PreLoginModal_Get?", params);
						break;
					default:
						break;
				}
			}
		}).start();
	}

	/**
	 * Same as requestToolListWithParams with empty strings for the last two arguments, so
	 * GetCustomerServicesInfo would send an empty QuestionType.
	 */
	public void requestToolList(Activity activity, final ApiEndpoint commandType, final int index, final String qrToken)
	{
		requestToolListWithParams(activity,commandType,index,qrToken,"","");
	}

	/**
	 * Steps run in a fixed order: credential check, network check, parameter building on the
	 * calling thread, then the POST on a worker. Both early failures call the group callback
	 * synchronously on the calling thread rather than through a handler, with -501 or -500 and an
	 * empty value. A command not listed in those chains gets no callback when it fails early.
	 */
	public void requestToolListWithParams(Activity activity, final ApiEndpoint commandType, final int index, final String qrToken, final String notUseParam, final String QuestionType)
	{
		this.currentActivity = activity;
		currentToolType = commandType;
		if (!hasAppCredentials())
		{
			if (commandType == ApiEndpoint.GetToollistBanner)
			{
				bannerCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetAnnouncementListMainPage
					|| commandType == ApiEndpoint.GetAnnouncementListSecondPage)
			{
				announcementCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetCustomerServicePage
					|| commandType == ApiEndpoint.CSQuestionType
					|| commandType == ApiEndpoint.GetCustomerServicesInfo
					|| commandType == ApiEndpoint.CSUploadPicture
					|| commandType == ApiEndpoint.CheckBinded)
			{
				customerServiceCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetMemberListItemTitle
					|| commandType == ApiEndpoint.FastLogin)
			{
				memberCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.QRCodeLogin)
			{
				qrCodeLoginCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetVIPGiftListInfo)
			{
				vipCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.VIPStoreLink)
			{
				vipStoreCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.PreLoginModal)
			{
				preLoginCallback.onResult(-501, "Appid or Appkey error", "",commandType.getCode());
			}


			return;
		}
		if (!isNetworkAvailable())
		{
			if (commandType == ApiEndpoint.GetToollistBanner)
			{
				bannerCallback.onResult(-500, "網路連線失敗", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetAnnouncementListMainPage
					|| commandType == ApiEndpoint.GetAnnouncementListSecondPage)
			{
				announcementCallback.onResult(-500, "網路連線失敗", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetCustomerServicePage
					|| commandType == ApiEndpoint.CSQuestionType
					|| commandType == ApiEndpoint.GetCustomerServicesInfo
					|| commandType == ApiEndpoint.CSUploadPicture
					|| commandType == ApiEndpoint.CheckBinded)
			{
				customerServiceCallback.onResult(-500, "網路連線失敗", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetMemberListItemTitle
					|| commandType == ApiEndpoint.FastLogin)
			{
				memberCallback.onResult(-500, "網路連線失敗", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.QRCodeLogin)
			{
				qrCodeLoginCallback.onResult(-500, "網路連線失敗", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.GetVIPGiftListInfo)
			{
				vipCallback.onResult(-500, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.VIPStoreLink)
			{
				vipStoreCallback.onResult(-500, "Appid or Appkey error", "",commandType.getCode());
			}
			else if (commandType == ApiEndpoint.PreLoginModal)
			{
				preLoginCallback.onResult(-500, "網路連線失敗", "",commandType.getCode());
			}
			return;

		}
		// Used only by the QRCodeLogin branch, which joins and encrypts all parameters into it.
		String signStr = "";
		postData = new HashMap<String, String>();
		requestParams = new HashMap<String, String>();
		// Parameters common to every command; Index is added only when index is not -1.
		requestParams.put("AppID", AuthHttpClient.appId);
		requestParams.put("OSType", "1");
		requestParams.put("PackageName", AndroidUtils.getPackageName(this.activity));
		requestParams.put("Language", AndroidUtils.getLocale(this.activity).toString());
		if(index!= -1) requestParams.put("Index", Integer.toString(index));

		// The Google Play open ID is used when stored and non-empty; otherwise the FB open ID if
		// non-empty; if neither exists, OpenID, OpenIDChannel and sign are not sent. Example: with
		// appId "A", appKey "K", game UID "g" and FB ID "f", sign is md5("AKg3f").
		if (commandType == ApiEndpoint.VIPStoreLink )
		{
			requestParams.put("GameUID",UserDataStore.readGameUid(currentActivity,true));
			requestParams.put("DBVersion","3");
			// 用 FB 還是 GP
			if (UserDataStore.readOpenId(this.activity, false).compareTo("") == 0 || UserDataStore.readOpenId(this.activity, false).length() == 0)
			{
				if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0 && UserDataStore.readFbOpenId(this.activity, false).length() != 0)
				{
					requestParams.put("OpenID", UserDataStore.readFbOpenId(this.activity, true));
					requestParams.put("OpenIDChannel", "FB");
					requestParams.put("sign", AndroidUtils.md5(
							AuthHttpClient.appId
									+ AuthHttpClient.appKey
									+ UserDataStore.readGameUid(currentActivity,true)
									+ "3"
									+ UserDataStore.readFbOpenId(this.activity, true)));
				}
			}
			else
			{
				requestParams.put("OpenID", UserDataStore.readOpenId(this.activity, true));
				requestParams.put("OpenIDChannel", "GooglePlay");
				requestParams.put("sign", AndroidUtils.md5(
						AuthHttpClient.appId
								+ AuthHttpClient.appKey
								+ UserDataStore.readGameUid(currentActivity,true)
								+ "3"
								+ UserDataStore.readOpenId(this.activity, true)));
			}
		}
		else if (commandType == ApiEndpoint.GetVIPGiftListInfo)
		{
			requestParams.put("UID",UserDataStore.readUid(currentActivity,true));
			requestParams.put("Account",UserDataStore.readAccount(currentActivity,true));
			requestParams.put("DBVersion","3");
			// 用 FB 還是 GP
			if (UserDataStore.readOpenId(this.activity, false).compareTo("") == 0 || UserDataStore.readOpenId(this.activity, false).length() == 0)
			{
				if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0 && UserDataStore.readFbOpenId(this.activity, false).length() != 0)
				{
					requestParams.put("OpenID", UserDataStore.readFbOpenId(this.activity, true));
					requestParams.put("OpenIDChannel", "FB");
					requestParams.put("sign", AndroidUtils.md5(
							AuthHttpClient.appId
									+ "FB"
									+ UserDataStore.readFbOpenId(this.activity, true)
									+ "3"
									+ UserDataStore.readUid(currentActivity,true)
									+ AuthHttpClient.appKey));
				}
			}
			else
			{
				requestParams.put("OpenID", UserDataStore.readOpenId(this.activity, true));
				requestParams.put("OpenIDChannel", "GooglePlay");
				requestParams.put("sign", AndroidUtils.md5(
						AuthHttpClient.appId
								+ "GooglePlay"
								+ UserDataStore.readOpenId(this.activity, true)
								+ "3"
								+ UserDataStore.readUid(currentActivity,true)
								+ AuthHttpClient.appKey));
			}
		}
		else if (commandType == ApiEndpoint.GetCustomerServicePage)
		{
			requestParams.put("Uid",UserDataStore.readGameUid(currentActivity,true));
			requestParams.put("Serverid",LoginManager2.serverId);
			requestParams.put("Role",LoginManager2.roleId);
			requestParams.put("DBVersion","3");
			// 用 FB 還是 GP
			if (UserDataStore.readOpenId(this.activity, false).compareTo("") == 0 || UserDataStore.readOpenId(this.activity, false).length() == 0)
			{
				if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0 && UserDataStore.readFbOpenId(this.activity, false).length() != 0)
				{
					requestParams.put("OpenID", UserDataStore.readFbOpenId(this.activity, true));
					requestParams.put("OpenIDChannel", "FB");
					requestParams.put("sign", AndroidUtils.md5(
							AuthHttpClient.appId
									+ AuthHttpClient.appKey
									+ UserDataStore.readGameUid(currentActivity,true)
									+ "3"
									+ UserDataStore.readFbOpenId(this.activity, true)));
				}
			}
			else
			{
				requestParams.put("OpenID", UserDataStore.readOpenId(this.activity, true));
				requestParams.put("OpenIDChannel", "GooglePlay");
				requestParams.put("sign", AndroidUtils.md5(
						AuthHttpClient.appId
								+ AuthHttpClient.appKey
								+ UserDataStore.readGameUid(currentActivity,true)
								+ "3"
								+ UserDataStore.readOpenId(this.activity, true)));
			}
		}
		else if (commandType == ApiEndpoint.QRCodeLogin)
		{
			if (UserDataStore.readFbOpenId(currentActivity, false).compareTo("") != 0 && UserDataStore.readFbOpenId(currentActivity, false).length() != 0)
			{
				requestParams.put("OpenIDChannel", "FB");
				requestParams.put("OpenID", UserDataStore.readFbOpenId(this.currentActivity, true));
			}
			else
			{
				requestParams.put("OpenIDChannel", "GooglePlay");
				requestParams.put("OpenID", UserDataStore.readOpenId(currentActivity, true));
			}

			requestParams.put("Account", UserDataStore.readAccount(currentActivity, true));
			requestParams.put("UID", UserDataStore.readGameUid(currentActivity, true));
			requestParams.put("OSVersion", "Android API level "+ AndroidUtils.getSdkVersion());
			requestParams.put("DeviceID", AuthHttpClient.deviceId);
			requestParams.put("Token", AuthHttpClient.fallbackUrl);
			requestParams.put("QRToken", qrToken);
			requestParams.put("Sign", AndroidUtils.md5(
					AuthHttpClient.appId
							+UserDataStore.readAccount(currentActivity, true)
							+UserDataStore.readGameUid(currentActivity, true)
							+ qrToken
							+ AuthHttpClient.appKey
			));

			// all parameters are joined as a query string and sent encrypted in the single "Data" field
			for (String key : requestParams.keySet() )
			{
				// HashMap iteration order is unspecified, so the order of pairs in the joined
				// string can differ between runs; the server must not rely on it.
				signStr += key + "=" + requestParams.get(key) + "&";
			}
			if (!signStr.isEmpty())
				signStr = trimLastChar(signStr);

			DebugLog.info(logTag,"未加密 參數: KEY = Data , Value = "+signStr);
			try
			{
				signStr = UserDataStore.encryptAes(signStr, "ENCRYPTION_KEY_PLACEHOLDER");
				DebugLog.info(logTag,"加密後 參數: KEY = Data , Value = "+signStr);
			}
			catch(Exception e) { Log.d(logTag,e.toString()); }
			postData.put("Data", signStr);
		}
		else if (commandType == ApiEndpoint.CSQuestionType)
		{
			requestParams.put("Uid", UserDataStore.readGameUid(currentActivity,true));
			requestParams.put("DBVersion","3");
			requestParams.put("PageName","1");
			requestParams.put("QuestionType","0");
			requestParams.put("ServerID",LoginManager2.serverId);
			requestParams.put("RoleID",LoginManager2.roleId);
		}
		else if (commandType == ApiEndpoint.GetCustomerServicesInfo)
		{
			requestParams.put("Uid",UserDataStore.readGameUid(currentActivity,true));
			requestParams.put("DBVersion","3");
			requestParams.put("PageName","2");
			requestParams.put("ServerID",LoginManager2.serverId);
			requestParams.put("RoleID",LoginManager2.roleId);
			requestParams.put("QuestionType",QuestionType);
		}
		else if (commandType == ApiEndpoint.CheckBinded)
		{
			requestParams.put("UID", UserDataStore.readGameUid(currentActivity,true));
		}
		else if (commandType == ApiEndpoint.GetAnnouncementListMainPage
				|| commandType == ApiEndpoint.FastLogin)
		{
			requestParams.put("UID",UserDataStore.readUid(currentActivity,true));
			requestParams.put("Role",LoginManager2.roleId);
			requestParams.put("sign", AndroidUtils.md5(
					AuthHttpClient.appId
							+ AuthHttpClient.appKey
							+ UserDataStore.readUid(currentActivity,true)
							));
		}

		for (String key : requestParams.keySet())
			DebugLog.info(logTag," 參數: KEY = "+key+" , Value = "+requestParams.get(key));
		// The worker sends this call's maps; a later call replaces the fields before it may run.
		final Map<String, String> params = requestParams, data = postData;

		// The worker raises requestInFlight, then posts to the endpoint for the command.
		// QRCodeLogin sends the encrypted data map, FastLogin starts the login flow instead of a
		// direct POST, and an unlisted command sends nothing.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				requestInFlight =true;
				switch (commandType)
				{
					case CheckBinded:
						Log.i(logTag, "UrlType = CheckBinded");
						httpPost(commandType, "https://api.gameplatform.example/API/PhoneMemberBind/CheckBinded", params);
						break;
					case GetToollistBanner:
						Log.i(logTag, "UrlType = GetToollistBanner");
						httpPost(commandType, "https://api-SDK.gameplatform.example/api/ToolList/Banner", params);
						break;
					case GetAnnouncementListMainPage:
						Log.i(logTag, "UrlType = GetAnnouncementListMainPage");
						httpPost(commandType, "https://api-SDK.gameplatform.example/api/ToolList/AnnouncementListMainPage", params);
						break;
					case GetAnnouncementListSecondPage:
						Log.i(logTag, "UrlType = GetAnnouncementListSecondPage");
						httpPost(commandType, "https://api-SDK.gameplatform.example/api/ToolList/AnnouncementListSecondPage", params);
						break;
					case GetCustomerServicePage:
						Log.i(logTag, "UrlType = GetCustomerServicePage");
						httpPost(commandType, "https://api-SDK.gameplatform.example/api/ToolList/CustomerServicePage", params);
						break;
					case GetMemberListItemTitle:
						Log.i(logTag, "UrlType = GetMemberListItemTitle");
						httpPost(commandType, "https://api-SDK.gameplatform.example/api/ToolList/GetToolListAccount", params);
						break;
					case QRCodeLogin:
						Log.i(logTag, "UrlType = QRCodeLogin");
						httpPost(commandType, "https://api.gameplatform.example/api/MemberV3/QRCodeLogin", data);
						break;
					case GetVIPGiftListInfo:
						Log.i(logTag, "UrlType = GetVIPGiftListInfo");
						httpPost(commandType, "https://api.gameplatform.example/api/MemberV3/GetList", params);
						break;
					case VIPStoreLink:
						Log.i(logTag, "UrlType = VIPStoreLink");
						httpPost(commandType, "https://api.gameplatform.example/api/VIP/VIPStoreLink", params);
						break;
					case CSQuestionType:
						Log.i(logTag, "UrlType = CSQuestionType");
						httpPost(commandType, "https://api-sdk.gameplatform.example/api/CustomeService/CSToolsPageText", params);
						break;
					case GetCustomerServicesInfo:
						Log.i(logTag, "UrlType = GetCustomerServicesInfo");
						httpPost(commandType, "https://api-sdk.gameplatform.example/api/CustomeService/CSToolsPageText", params);
						break;
					case FastLogin:
						Log.i(logTag, "UrlType = FastLoginUrl");
						// Runs on this worker thread; the POST itself happens later, after the
						// login listener reports success.
						fastLogin(params);
						break;
					case PreLoginModal:
						Log.i(logTag, "UrlType = PreLoginModal");
						httpPost(commandType, "https://api-sdk.gameplatform.example/api/ToolList/PreLoginModal_Get?", params);
						break;
					default:
						break;
				}
			}
		}).start();
	}

	/**
	 * Starts LoginManager2's login on currentActivity and acts on its result code. On 1 the
	 * returned account and password are added to the captured params and posted to the fast-login
	 * endpoint on a fresh thread, reaching memberCallback through postHandler. On -11 a dialog is
	 * shown; any other code is only logged and no callback fires.
	 */
	private void fastLogin(final Map<String,String> params){
		LoginManager2.ResultListener listener = new LoginManager2.ResultListener() {
			@Override
			public void onResult(int code, String message, Bundle param) {
				final Bundle p = param;
				switch(code){
					case -11:
						showDialog(ResourceHelper.getString(currentActivity,"web_password_none2"));
						break;
					case 1:
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								// Writes into the map captured when the request was built, adding
								// the credentials from the listener's Bundle; the Bundle key
								// "PassWord" differs in case from the form field "Password".
								params.put("Account",p.getString("Account"));
								params.put("Password",p.getString("PassWord"));
								httpPost(ApiEndpoint.FastLogin, "https://api-sdk.gameplatform.example/api/ToolList/FastLoginURL", params);
							}
						});

						thread.start();
						break;
					default:
						DebugLog.debug(logTag, "Web LoginFail code : " + code + " " + message);
						break;
				}
			}
		};
		LoginManager2 manager = LoginManager2.getInstance();
		manager.startLogin(this.currentActivity, listener);
	}

	/**
	 * Shows a ConfirmDialog with the given text and a single button label from resources; the
	 * listener does nothing, so pressing the button only closes it. Needs currentActivity to be
	 * set and to have a FragmentManager.
	 */
	private void showDialog(final String message){
		ConfirmDialog cf = new ConfirmDialog();
		Bundle param = new Bundle();
		param.putString("content",message);
		param.putString("canterbtn",ResourceHelper.getString(currentActivity,"to_browser_btn_1"));
		cf.setArguments(param);
		cf.setDialogListener(new ConfirmDialog.DialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int choice) {
			}

		});
		cf.show(currentActivity.getFragmentManager(),"TAG");
	}

	/**
	 * Runs on a worker thread and delegates the form POST to HttpPoster, whose result array holds
	 * the HTTP status text at index 0 and the body at index 1. "200" posts Code 1 with the body;
	 * any other status posts Code 2 with the status under ToolStatusCode; an exception posts Code
	 * 3. The postData parameter shadows the field of the same name.
	 */
	private void httpPost(ApiEndpoint commandType, String url, Map<String, String> postData) {
		try
		{
			if(!LoginManager2.enabled){
				if(url.contains("https")){
					url = url.replace("https", "http");
				}
			}

			HttpPoster httpPoster = new HttpPoster();
			int signIndex = -1;
			if (commandType== ApiEndpoint.CSQuestionType)
			{
				// Only CSQuestionType passes a sign index other than -1 to HttpPoster.
				signIndex = 100000;
			}

			String[] response = httpPoster.post(url, postData, signIndex);
			Log.i(logTag, "httpResponse after ");
			String cmdstr;

			Log.i(logTag, "status code= " + response[0]);

			// The status comes back as text, so it is compared as the string "200".
			if (response[0].compareTo("200") == 0)
			{
				cmdstr = response[1];
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 1);
				data.putInt("ToolType", commandType.getCode());
				data.putString("ToolValue", cmdstr);
				msg.setData(data);
				postHandler.sendMessage(msg);
			}
			else
			{
				Log.i(logTag, "status NO OK");
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 2);
				data.putInt("ToolType", commandType.getCode());
				data.putString("ToolStatusCode", "ServerHttpStatusError : " + response[0]);
				msg.setData(data);
				postHandler.sendMessage(msg);
			}
			// Lowered here and in the catch, so the flag falls whether or not the server answered
			// 200.
			requestInFlight =false;
		}
		catch (Exception ex)
		{
			if(ex instanceof  SSLException){
				Log.i("SdkSSLexception",""+ex.toString());
			}
			requestInFlight =false;
			ex.printStackTrace();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("Code", 3);
			data.putInt("ToolType", commandType.getCode());
			data.putString("ToolException", "HttpPostError");
			msg.setData(data);
			postHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns s without its last character; null or empty input is returned unchanged.
	 */
	private static String trimLastChar(String s)
	{
		return (s != null && s.length() > 0) ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Receives httpPost and uploadFile results on the thread it was created on. Code 1 is parsed
	 * into a callback, Code 2 becomes -1001 with the ToolStatusCode text, and Code 3 becomes -1000
	 * with the ToolException text. Any other code is reported as -100099 with command -1.
	 */
	Handler postHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.getData().getInt("Code"))
			{
				case 1:
					int commandType = msg.getData().getInt("ToolType");
					String cmdstr = msg.getData().getString("ToolValue");
					DebugLog.info(logTag, "cmdstr = " + cmdstr);
					try
					{
						parseJsonResponse(commandType, cmdstr);
						System.out.println("getDtaFromJSON--------");
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				case 2:
					dispatchResult(-1001,msg.getData().getInt("ToolType"),msg.getData().getString("ToolStatusCode"));
					break;
				case 3:
					dispatchResult(-1000,msg.getData().getInt("ToolType"),msg.getData().getString("ToolException"));
					break;
				default:
					dispatchResult(-100099,-1,"error");
					break;
			}
		}
	};

	/**
	 * Same routing for httpGet results, except both error cases read their text from ToolValue,
	 * the key httpGet writes; reading another key would yield a null message.
	 */
	Handler getHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.getData().getInt("Code"))
			{
				case 1:
					int commandType = msg.getData().getInt("ToolType");
					String cmdstr = msg.getData().getString("ToolValue");
					DebugLog.info(logTag, "cmdstr = " + cmdstr);
					try
					{
						parseJsonResponse(commandType, cmdstr);
						System.out.println("getDtaFromJSON--------");
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				case 2:
					dispatchResult(-1001,msg.getData().getInt("ToolType"),msg.getData().getString("ToolValue"));
					break;
				case 3:
					dispatchResult(-1000,msg.getData().getInt("ToolType"),msg.getData().getString("ToolValue"));
					break;
				default:
					dispatchResult(-100099,-1,"error");
					break;
			}
		}
	};
}
