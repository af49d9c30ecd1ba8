/*
 * Robolectric test that starts MainActivity through its full lifecycle, then follows the first
 * started intent that names one of the app's screens and builds that screen with the same intent.
 * It prints the class of whichever screen ends up shown and the text of its visible views, walking
 * the view tree depth first.
 */
package com.tormemex.sensatepebble;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormemex.sensatepebble.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and prints the screen that it shows first. Run it with
 * mvn -q test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity hands back the started intents one at a time in the order they
        // were started, and null once none are left.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Permission requests are started too; the app's own screens name their class.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        // With no app screen started, as when login and onboarding are both done, MainActivity
        // itself is printed.
        if (next != null) {
            // The intent is passed in so the built screen sees the extras it was started with.
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The component's class name is loaded as a class so Robolectric can build it; a name
            // that does not load ends the test with an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children, so text behind it is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons print too, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
