package com.aldatia.toollist_three.network;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.aldatia.common.AndroidUtils;
import com.aldatia.login.UserDataStore;

import java.util.Locale;

/**
 * Resource lookups by name for the tool list, and the re-apply of the SDK language.
 */
public class ResourceHelper {

    public static String getString(Context context, String name) {
        return AndroidUtils.getString(context, name);
    }

    public static String getStringResource(Context context, String name) {
        return AndroidUtils.getString(context, name);
    }

    public static String getResString(Context context, String name) {
        return AndroidUtils.getString(context, name);
    }

    public static String getLocalizedString(Context context, String name) {
        return AndroidUtils.getString(context, name);
    }

    public static int getDrawableId(Context context, String name) {
        return AndroidUtils.getDrawableId(context, name);
    }

    public static int getResId(Context context, String name) {
        return AndroidUtils.getDrawableId(context, name);
    }

    public static int getResourceId(Context context, String name) {
        return AndroidUtils.getDrawableId(context, name);
    }

    public static int getDrawableResource(Context context, String name) {
        return AndroidUtils.getDrawableId(context, name);
    }

    // Creating a WebView on Android 7+ resets the Resources locale to the system's; these re-apply
    // the stored SDK language, as LoginManager2.applyLanguage sets it.

    public static void applyLocale(Activity activity) {
        applyStoredLanguage(activity);
    }

    public static void prepareWebView(Activity activity) {
        applyStoredLanguage(activity);
    }

    public static void configureWebView(Activity activity) {
        applyStoredLanguage(activity);
    }

    public static void initWebView(Activity activity) {
        applyStoredLanguage(activity);
    }

    public static void setupWebViewDefaults(Activity activity) {
        applyStoredLanguage(activity);
    }

    public static void lockOrientation(Activity activity) {
        applyStoredLanguage(activity);
    }

    public static void prepareResources(Activity activity) {
        applyStoredLanguage(activity);
    }

    /** 1 zh_TW, 2 zh_CN, 3 ko_KR, 4 ja_JP, else en_US; nothing stored leaves the locale as it is. */
    private static void applyStoredLanguage(Activity activity) {
        String language = UserDataStore.readLanguage(activity, true);
        if (language.length() == 0) {
            return;
        }
        Resources resource = activity.getResources();
        Configuration conf = resource.getConfiguration();
        switch (Integer.parseInt(language)) {
            case 1:
                conf.setLocale(Locale.TAIWAN);
                break;
            case 2:
                conf.setLocale(Locale.CHINA);
                break;
            case 3:
                conf.setLocale(Locale.KOREA);
                break;
            case 4:
                conf.setLocale(Locale.JAPAN);
                break;
            default:
                conf.setLocale(Locale.US);
        }
        resource.updateConfiguration(conf, resource.getDisplayMetrics());
    }
}
