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
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MagnifierActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The shown ad was used up: the next tap opens the magnifier at once.
        start.performClick();
        assertEquals(MagnifierActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
