/*
 * Shows NPRateBuilder's dialog in a plain activity, sets five stars and presses the positive
 * button. It then checks that the listener got the star count and that the next started activity
 * opens the store page for the given package.
 */
package com.aldatia.niceplayfivestarrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RatingBar;

import com.aldatia.sdk.LoginJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class NPRateBuilderTest {
    @Test
    public void fiveStarsOpenStorePageAndReachListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener write the result; -1 stays there if
        // onRated is never called.
        final int[] rated = {-1};
        AlertDialog dialog = new NPRateBuilder(activity, NPRateBuilder.LandScape, "Enjoying?", "Rate us", "com.example.game")
                .setFiveStarDialogListener(new NPRateBuilder.OnFiveStarDialogListener() {
                    @Override
                    public void onRated(int stars) {
                        rated[0] = stars;
                    }
                })
                .create();
        dialog.show();
        assertTrue(dialog.isShowing());

        // The rating bar has no known id here, so it is found by walking the dialog's view tree.
        RatingBar bar = findRatingBar(dialog.getWindow().getDecorView());
        bar.setRating(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click posted to the main looper before the assertions read the
        // results.
        ShadowLooper.idleMainLooper();

        assertEquals(5, rated[0]);
        assertEquals("market://details?id=com.example.game",
                Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Depth-first search that returns the first RatingBar it reaches, or null when the tree holds
     * none.
     */
    private static RatingBar findRatingBar(android.view.View v) {
        if (v instanceof RatingBar) return (RatingBar) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RatingBar r = findRatingBar(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
