/*
 * Checks under Robolectric that the manifest routes the Firebase messaging action to
 * NPFirebaseMessagingService, and that a token the service receives through onNewToken ends up in
 * the AppsFlyer singleton.
 */
package com.aldatia.asniceplayfcmclient;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.appsflyer.AppsFlyerLib;

import com.aldatia.sdk.LoginJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class NPFirebaseMessagingServiceTest {

    @Test
    public void messagingActionReachesServiceAndNewTokenGoesToAppsFlyer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The query is limited to this app's package, so a messaging service declared by a library
        // outside it does not show up here.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Only the first match is compared, so the service must be the first one the package
        // manager lists for the action.
        assertEquals(NPFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        Robolectric.setupService(NPFirebaseMessagingService.class).onNewToken("fcm-token-1");

        // The token is read from a private field by reflection; if that field is renamed in the
        // library, getDeclaredField throws NoSuchFieldException before any assertion runs.
        Field token = AppsFlyerLib.class.getDeclaredField("uninstallToken");
        token.setAccessible(true);
        assertEquals("fcm-token-1", token.get(AppsFlyerLib.getInstance()));
    }
}
