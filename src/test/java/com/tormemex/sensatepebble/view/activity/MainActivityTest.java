package com.tormemex.sensatepebble.view.activity;

import android.content.Intent;

import com.tormemex.sensatepebble.model.disk.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's own screen that was started last, passing over permission requests. */
    static String nextScreen(MainActivity main) {
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void firstRunRoutesToLoginThenOnboardingThenStays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));

        User.setLoginScreenComplete(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OnBoardingActivity.class.getName(), nextScreen(main));

        User.setOnBoardingScreenComplete(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextScreen(main));
    }
}
