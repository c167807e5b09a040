/*
 * Shows a GoldVipDialog over an empty Robolectric activity with a title and a checkbox text in its
 * Bundle, ticks the "Don't show again today" view, then presses the first ImageButton in the
 * dialog's window. After the main looper has run, it checks that the dialog is gone and that
 * UserDataStore holds today's date as yyyy-MM-dd. The find helper walks the decor view depth first
 * to reach both controls by type and text.
 */
package com.aldatia.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldatia.login.UserDataStore;
import com.aldatia.sdk.LoginJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class GoldVipDialogTest {

    @Test
    public void closingWithNotTodayTickedStoresToday() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle texts = new Bundle();
        texts.putString("firstTitle", "Gold VIP");
        texts.putString("checkBoxTxt", "Don't show again today");
        GoldVipDialog dialog = new GoldVipDialog(activity, 1, false, texts, GoldVipDialog.vipType,
                android.R.style.Theme_Holo_Dialog_MinWidth, null);
        dialog.show();
        View root = dialog.getWindow().getDecorView();

        // The tick must come before the close press, because the assertions only look at the state
        // left after closing.
        find(root, TextView.class, "Don't show again today").performClick();
        // With text null, find matches any ImageButton, so this takes the first one in depth-first
        // order under the decor view.
        find(root, ImageButton.class, null).performClick();
        // Runs the work posted to the main looper, so the dismissal has finished before isShowing
        // is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), UserDataStore.readVipDate(activity, true));
    }

    /**
     * Searches depth first in pre-order, parent before children, and returns the first match or
     * null. When text is given, the view is cast to TextView, so type must be TextView or a
     * subclass of it, or the cast throws.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
