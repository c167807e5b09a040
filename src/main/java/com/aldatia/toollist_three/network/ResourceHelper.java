/*
 * Static forwarders. The string getters all return what AndroidUtils.getString gives, and the id
 * getters all return AndroidUtils.getDrawableId, so every alias behaves the same. The Activity
 * methods all run applyStoredLanguage, which reads the stored language and, when one is present,
 * passes it as an integer to LoginManager2.applyLanguage. Callers may use any alias, so a change
 * in behaviour belongs in the shared helper.
 */
package com.aldatia.toollist_three.network;

import android.app.Activity;
import android.content.Context;

import com.aldatia.common.AndroidUtils;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;


/**
 * Resource lookups by name for the tool list, and the re-apply of the SDK language.
 */
public class ResourceHelper {

    /**
     * The four string getters differ only in name; each returns AndroidUtils.getString for the
     * resource name.
     */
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

    /**
     * The same holds for drawable ids: each of the four forwards to AndroidUtils.getDrawableId.
     */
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
    // the stored SDK language, through LoginManager2.applyLanguage.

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

    public static void prepareResources(Activity activity) {
        applyStoredLanguage(activity);
    }

    /** Nothing stored leaves the locale as it is. */
    private static void applyStoredLanguage(Activity activity) {
        String language = UserDataStore.readLanguage(activity, true);
        if (language.length() == 0) {
            return;
        }
        // The stored text must be a decimal integer; any other non-empty value makes parseInt
        // throw NumberFormatException out to the caller.
        LoginManager2.getInstance().applyLanguage(activity, Integer.parseInt(language));
    }
}
