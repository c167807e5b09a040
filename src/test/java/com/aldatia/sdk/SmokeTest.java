package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SmokeTest {
    @Test
    public void runs() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int id = a.getResources().getIdentifier("app_name", "string", a.getPackageName());
        assertEquals("Aldatia SDK", a.getString(id));
    }
}
