/*
 * Shows a six-page introduction using a paper-onboarding fragment, with an info button, a skip
 * button and a get-started button. The fragment's page-change callback keeps the current index in
 * page. That index chooses the info text shown in a dialog, and the button appears only when the
 * index is 5, the last page. Both skip and get-started just close the activity, and onCreate marks
 * onboarding as seen as soon as the screen is created.
 */
package com.tormemex.sensatepebble.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.disk.User;
import com.tormemex.sensatepebble.view.fragment.PaperOnboardingCustomFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnChangeListener;

import java.util.ArrayList;

public class OnBoardingActivity extends AppCompatActivity {

    /**
     * Index of the page currently shown, zero-based and updated only by the fragment's change
     * callback; it starts at 0 to match the first page.
     */
    private int page = 0;
    /**
     * Assigned after the change listener is registered, which works because the listener reads it
     * only when a page change arrives, after onCreate has finished.
     */
    private Button getStartedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Every page uses the same blue background and circle drawable; only the title,
        // description and icon differ between pages.
        PaperOnboardingPage scr1 = new PaperOnboardingPage(getString(R.string.onboarding_title_welcome),
                getString(R.string.onboarding_desc_welcome), ContextCompat.getColor(this, R.color.colorBlue), R.drawable.icon_contour, R.drawable.circle_128);
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getString(R.string.onboarding_title_0),
                getString(R.string.onboarding_desc_0), ContextCompat.getColor(this, R.color.colorBlue), R.drawable.icon_bt_searching, R.drawable.circle_128);
        PaperOnboardingPage scr3 = new PaperOnboardingPage(getString(R.string.onboarding_title_1),
                getString(R.string.onboarding_desc_1), ContextCompat.getColor(this, R.color.colorBlue), R.drawable.actuatorcentreblue, R.drawable.circle_128);
        PaperOnboardingPage scr4 = new PaperOnboardingPage(getString(R.string.onboarding_title_2),
                getString(R.string.onboarding_desc_2), ContextCompat.getColor(this, R.color.colorBlue), R.drawable.icon_settings, R.drawable.circle_128);
        PaperOnboardingPage scr5 = new PaperOnboardingPage(getString(R.string.onboarding_title_3),
                getString(R.string.onboarding_desc_3), ContextCompat.getColor(this, R.color.colorBlue), R.drawable.icon_contour, R.drawable.circle_128);
        PaperOnboardingPage scr6 = new PaperOnboardingPage(getString(R.string.onboarding_title_4),
                getString(R.string.onboarding_desc_4), ContextCompat.getColor(this, R.color.colorBlue), R.drawable.icon_progress, R.drawable.circle_128);
        // List order sets the page indices 0–5 used by the info switch and by the last-page check,
        // so reordering pages means updating both.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);
        elements.add(scr6);

        PaperOnboardingCustomFragment fragment = PaperOnboardingCustomFragment.newInstance(elements);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment, fragment);
        transaction.commit();

        setInfoListener();
        setSkipListener();

        fragment.setOnChangeListener(new PaperOnboardingOnChangeListener() {
            @Override
            public void onPageChanged(int oldElementIndex, int newElementIndex) {
                page = newElementIndex;
                // Index 5 is the sixth and last page; the button is hidden on every other page,
                // including when the user swipes back from the end.
                if (newElementIndex == 5) {
                    getStartedButton.setVisibility(View.VISIBLE);
                } else {
                    getStartedButton.setVisibility(View.GONE);
                }
            }
        });

        getStartedButton = findViewById(R.id.getStartedButton);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fragment.getView();

        // Marked at creation, not when a button closes the screen, so leaving early still counts
        // as having seen onboarding.
        User.setOnBoardingScreenComplete(this); // has seen onboarding screen
    }

    private void setSkipListener() {
        findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setInfoListener() {
        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps each page index to its matching info string; an index outside 0–5 opens no
                // dialog.
                switch (page) {
                    case 0:
                        openAlert(getString(R.string.onboarding_info_welcome));
                        break;
                    case 1:
                        openAlert(getString(R.string.onboarding_info_0));
                        break;
                    case 2:
                        openAlert(getString(R.string.onboarding_info_1));
                        break;
                    case 3:
                        openAlert(getString(R.string.onboarding_info_2));
                        break;
                    case 4:
                        openAlert(getString(R.string.onboarding_info_3));
                        break;
                    case 5:
                        openAlert(getString(R.string.onboarding_info_4));
                        break;
                }
            }
        });
    }

    private void openAlert(String msg) {
        // Dark device theme with a single OK button; the dialog can also be closed with Back or by
        // tapping outside it.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.info)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }
}
