package com.aldatia.common;

import android.util.Log;

import com.aldatia.login.LoginManager2;

public class DebugLog {

  private static boolean debugEnabled = false;

  /*** Send a DEBUG log message ** @param tag ** @param msg */
  public static void debug(String tag, String msg) {
    // Output is on when debugEnabled is set or LoginManager2.sdkLogSwitch (the server's SDKLog)
    // equals 1; either one alone is enough.
    if ((LoginManager2.sdkLogSwitch == 1) || debugEnabled) {
      Log.d(tag, msg);
    }
  }
  
  public static void setDebugEnabled(boolean enabled)
  {
    debugEnabled = enabled;
  }

  /*** Send an INFO log message. ** @param tag ** @param msg */
  public static void info(String tag, String msg) {
    if ((LoginManager2.sdkLogSwitch == 1) || debugEnabled) {
      Log.i(tag, msg);
    }
  }
}
