/*
 * Walks through the login and onboarding screens under Robolectric. login() builds MainActivity
 * first and starts LoginActivity from the intent that MainActivity launched, so the login screen
 * receives the same intent it would get in the app. The login tests fill the email field and
 * privacy checkbox, check the validation errors and the User flag saved on success. The onboarding
 * test swipes the pager and reads the info dialog to see which page is showing and when the Get
 * Started button appears.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.disk.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginOnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity login() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(LoginActivity.class, MainActivityTest.nextScreen(main)).setup().get();
    }

    @Test
    public void aWellFormedEmailAndTheTickedBoxLogInAndOpenOnboarding() {
        LoginActivity login = login();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("reader@example.com");
        ((CheckBox) login.findViewById(R.id.privacyCheckbox)).setChecked(true);
        ((EditText) login.findViewById(R.id.emailEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertTrue(User.isLoginCompleted(app));
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        // A successful login records completion in User, finishes the login screen and opens
        // onboarding next.
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aBadEmailOrAnUntickedBoxShowsAnErrorAndBackDoesNothing() {
        LoginActivity login = login();
        EditText email = login.findViewById(R.id.emailEditText);
        TextInputLayout emailLayout = login.findViewById(R.id.emailTextInputLayout);
        CheckBox privacy = login.findViewById(R.id.privacyCheckbox);
        privacy.setChecked(true);
        View button = login.findViewById(R.id.loginOrRegisterButton);

        button.performClick();
        // An empty email fails validation even with the box ticked.
        assertEquals("Please enter a valid email", emailLayout.getError().toString());
        email.setText("reader@");
        // Editing the field clears the error straight away, before the next submit.
        assertNull(emailLayout.getError());
        button.performClick();
        // A partial address such as "reader@" is still rejected.
        assertEquals("Please enter a valid email", emailLayout.getError().toString());

        email.setText("reader@example.com");
        privacy.setChecked(false);
        button.performClick();
        // With a valid email, the unticked box is flagged on the checkbox itself and login stays
        // incomplete.
        assertEquals("Please check!", privacy.getError().toString());
        assertFalse(User.isLoginCompleted(app));

        login.onBackPressed();
        // Back is consumed: the login screen does not finish.
        assertFalse(login.isFinishing());

        TextView terms = login.findViewById(R.id.acceptTermsText);
        Spanned text = (Spanned) terms.getText();
        // The terms text holds at least one ClickableSpan; clicking the first one opens the
        // privacy-policy page in a viewer.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/pages/privacy-policy"));
    }

    /**
     * Sends a down event, one midway move and an up event at y=300, 10 ms apart. Right to left
     * (300 to 50) moves the pager forward and left to right moves it back.
     */
    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Clicks the info button and returns the message of the newest AlertDialog, which shows the
     * text for the current page.
     */
    private static String info(OnBoardingActivity onboarding) {
        onboarding.findViewById(R.id.info).performClick();
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void onboardingPagesMoveTheInfoAndShowGetStartedOnTheLastOnly() {
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // Opening onboarding is enough to mark it complete in User, before any page is seen.
        assertTrue(User.isOnBoardingCompleted(app));
        View pages = onboarding.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        View getStarted = onboarding.findViewById(R.id.getStartedButton);
        // The first page shows the welcome text; one swipe later the text is onboarding_info_0, so
        // the info strings run one page behind the welcome page.
        assertEquals(app.getString(R.string.onboarding_info_welcome), info(onboarding));
        assertEquals(View.GONE, getStarted.getVisibility());

        swipe(pages, 300, 50);
        assertEquals(app.getString(R.string.onboarding_info_0), info(onboarding));
        // Four more swipes reach the sixth and last page, whose text is onboarding_info_4; Get
        // Started is visible only there.
        for (int page = 2; page <= 5; page++) {
            swipe(pages, 300, 50);
        }
        assertEquals(app.getString(R.string.onboarding_info_4), info(onboarding));
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        // Swiping back to the fifth page hides the button again.
        swipe(pages, 50, 300);
        assertEquals(app.getString(R.string.onboarding_info_3), info(onboarding));
        assertEquals(View.GONE, getStarted.getVisibility());

        swipe(pages, 300, 50);
        // Back on the last page, Get Started finishes onboarding.
        getStarted.performClick();
        assertTrue(onboarding.isFinishing());

        OnBoardingActivity skipped = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // Skip finishes onboarding from the first page without paging through.
        skipped.findViewById(R.id.skipButton).performClick();
        assertTrue(skipped.isFinishing());
    }
}
