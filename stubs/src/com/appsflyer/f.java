// Stand-in for com.appsflyer.f, the obfuscated name of AppsFlyer's conversion listener.
package com.appsflyer;

import java.util.Map;

public interface f {

    /** onInstallConversionDataLoaded(data) */
    void a(Map<String, String> conversionData);

    /** onInstallConversionFailure(message) */
    void a(String errorMessage);

    /** onAppOpenAttribution(data) */
    void b(Map<String, String> attributionData);

    /** onAttributionFailure(message) */
    void b(String errorMessage);
}
