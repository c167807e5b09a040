// Stand-in for Facebook's AppEventsLogger: records the app events logged on this device, in order.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    public static final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, new Bundle());
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Events are only stored in this list and never flushed to Facebook as the SDK does.
        events.add(new Pair<String, Bundle>(eventName, parameters == null ? new Bundle() : new Bundle(parameters)));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        parameters.putDouble("_valueToSum", purchaseAmount.doubleValue());
        logEvent("fb_mobile_purchase", parameters);
    }
}
