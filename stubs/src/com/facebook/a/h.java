// Stand-in for com.facebook.a.h, the obfuscated name of Facebook's AppEventsLogger: records app events in g.events.
package com.facebook.a;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.Currency;

public class h {

    /** newLogger(context) */
    public static h a(Context context) {
        return new h();
    }

    /** logEvent(name) */
    public void a(String eventName) {
        a(eventName, new Bundle());
    }

    /** logEvent(name, parameters) */
    public void a(String eventName, Bundle parameters) {
        g.events.add(new Pair<String, Bundle>(eventName, parameters == null ? new Bundle() : new Bundle(parameters)));
    }

    /** logPurchase(amount, currency) */
    public void a(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        parameters.putDouble("_valueToSum", purchaseAmount.doubleValue());
        a("fb_mobile_purchase", parameters);
    }
}
