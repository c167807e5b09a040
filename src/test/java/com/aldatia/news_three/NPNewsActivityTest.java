/*
 * Starts NPNewsActivity against the app's server and checks the banner flow. The pager fills once
 * the banners arrive. The go button opens the current banner's link in the WebView. Confirming and
 * then closing stores today's date under NewsData and finishes the screen. Private views are
 * reached through the field helper by name.
 */
package com.aldatia.news_three;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.UserDataStore;
import com.aldatia.sdk.LoginJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Needs the stand-in server (stubs/server/Server.java) running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class NPNewsActivityTest {

    @Test
    public void showsServerBannersOpensLinkAndStoresDontShowToday() throws Exception {
        // The static credentials are set before the activity is built, so they are already in
        // place for anything it sends while starting.
        AuthHttpClient.appId = "YOUR_APP_ID";
        AuthHttpClient.appKey = "YOUR_API_KEY";
        NPNewsActivity activity = Robolectric.buildActivity(NPNewsActivity.class).setup().get();
        ViewPager pager = field(activity, "viewPager");
        // The adapter stays null until the banners have been loaded; this waits up to 100 rounds
        // of 100 ms, about 10 s, and idles the looper so the result posted back can be applied.
        for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Four banners from the server give four pages and one dot view per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) field(activity, "dotsLayout")).getChildCount());

        ((View) field(activity, "goButton")).performClick();
        // The expected URL is the first banner's link, because the pager is still on page 0 when
        // go is clicked.
        assertEquals("https://service-webpage.example/Banner/1",
                shadowOf((WebView) field(activity, "webView")).getLastLoadedUrl());

        ((View) field(activity, "confirmButton")).performClick();
        ((View) field(activity, "closeButton")).performClick();
        // Confirm must come before close for the date to be stored; the close alone is what
        // finishes the activity.
        assertTrue(activity.isFinishing());
        // readValue is private in UserDataStore, so it is called by reflection with the decode
        // flag set to true.
        Method read = UserDataStore.class.getDeclaredMethod("readValue", android.content.Context.class, String.class, boolean.class);
        read.setAccessible(true);
        // The date is formatted in the default time zone with yyyy-MM-dd, so it must match the
        // format the activity stores.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), read.invoke(null, activity, "NewsData", true));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
