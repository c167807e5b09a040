// Stand-in for com.facebook.a.g, a class of Facebook's app-events package (the one EventTracker probes for): the
// app events logged on this device, in order.
package com.facebook.a;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class g {

    public static final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());
}
