/*
 * Looks up the device's advertising ID through Google Play services and hands it to a
 * caller-supplied callback. setup must run first to store the activity and callback.
 * fetchAdvertisingId then runs getAdvertisingId on a new thread and passes its string to the
 * callback, or an empty string if anything throws.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHelper {

	private IdCallback callback;
	private Activity activity;
	private final String tag = "NPAdidHelper";

	public interface IdCallback {
		public void onIdResult(String result);
	}
	
	public void fetchAdvertisingId() {
		new Thread(
			new Runnable() {	     
				@Override
				 public void run() {
					try {
					   callback.onIdResult(AdvertisingIdHelper.this.getAdvertisingId());
					} catch (Exception ex) {
					   ex.printStackTrace();
					   // The callback runs on the worker thread, not the UI thread, for both the
					   // success and failure results.
					   callback.onIdResult("");
					}	  
				}
		    }
		    ).start();

	}

	public void setup(Activity context, IdCallback cb) {
		this.activity = context;
		this.callback = cb;
	}

	/**
	 * Each handled Play services failure maps to a fixed marker string instead of an exception.
	 */
	public String getAdvertisingId() {

		Log.i("NP","getIdThread");
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
		} catch (IOException exception) {
			return "OldVersionMachine";
		} catch (GooglePlayServicesNotAvailableException exception) {
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return "UnknownMachine";
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
			return "GoogleServiceRepair";
		}

		// adInfo stays null when Play Services is unavailable; the caller handles the resulting exception
		return adInfo.getId();
	}
}
