/*
 * Drives the start screen through three taps of Start against an interstitial whose reports arrive
 * only when the main looper idles. It checks that the magnifier opens after a dismissed ad, at
 * once with no ad, and after a failed show.
 */
package com.mivonex.glassmagnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {
    @Test
    public void startOpensMagnifierAfterTheInterstitialOrAtOnceWithoutOne() {
        FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View start = screen.findViewById(R.id.start);

        start.performClick();
        // Nothing has started yet, because the tap only shows the ad and its shown and dismissed
        // reports wait for the next idle.
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MagnifierActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The shown ad was used up: the next tap opens the magnifier at once.
        start.performClick();
        assertEquals(MagnifierActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // An ad that fails to show is dropped and the magnifier opens all the same.
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the screen's ad here uses it up, so the tap below is a second show, which
        // reports a failure on the next idle.
        screen.mInterstitialAd.show(screen);
        shadowOf(Looper.getMainLooper()).idle();
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MagnifierActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(screen.mInterstitialAd);
    }
}
