// Stand-in for AppsFlyer's AppsFlyerLib (its members stand under the obfuscated name h).
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib extends h {

    private String uninstallToken;

    AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return (AppsFlyerLib) a();
    }

    public void updateServerUninstallToken(Context context, String token) {
        this.uninstallToken = token;
    }
}
