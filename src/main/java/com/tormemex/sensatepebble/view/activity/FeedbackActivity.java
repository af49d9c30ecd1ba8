/*
 * Asks the user to rate how they feel on a circular slider, either before a session or after it,
 * and hands the chosen label back to the caller. The boolean extra INTENT_SESSION_START selects
 * the prompt and button wording. Each slider move turns the float progress into a 1–9 value and a
 * word, and stores that word in the feeling field. The button logs the raw progress to Firebase,
 * returns the word under INTENT_FEELING_CLICKED with RESULT_OK, and closes the screen.
 */
package com.tormemex.sensatepebble.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormemex.sensatepebble.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import timber.log.Timber;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Callers must use these constants rather than retyping the keys, because the key strings are
     * matched exactly, including their trailing characters.
     */
    public static final String INTENT_SESSION_START = "INTENT_SESSION_START ";
    public static final String INTENT_FEELING_CLICKED = "INTENT_FEELING_CLICKED ";
    public static final String INTENT_TRACK_ID = "INTENT_TRACK_ID";

    private boolean isStart;
    /**
     * Starts at "Alert", the label for value 5, so pressing the button without moving the slider
     * still returns a word.
     */
    private String feeling = "Alert";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Intent intent = getIntent();
        // Defaults to true, so a launch without the extra is treated as the start of a session.
        isStart = intent.getBooleanExtra(INTENT_SESSION_START, true);

        TextView label = findViewById(R.id.label);
        label.setText(getString(isStart ? R.string.how_are_you_feeling : R.string.now_how_are_you_feeling));

        final TextView seekLabel = findViewById(R.id.seekLabelText);
        final TextView seekLabelNum = findViewById(R.id.seekLabelNum);
        final CircularSeekBar seekArc = findViewById(R.id.seekArc);
        seekArc.setLockEnabled(true);
        seekArc.setHapticFeedbackEnabled(true);
        seekArc.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // For example, progress 4.4 rounds to 4, becomes 5 and shows "Alert"; the label is
                // then kept in the feeling field for next().
                int sliderValue = getSliderValue(progress);
                seekLabelNum.setText(String.format(Locale.getDefault(), "%d", sliderValue));
                feeling = getSliderLabel(sliderValue);
                seekLabel.setText(feeling);
                seekArc.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                Timber.log(0, "" + seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });

        setButton(isStart);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Wellness",null);
    }

    private void setButton(boolean isStart) {
        Button btn = findViewById(R.id.nextButton);
        btn.setText(getString(isStart ? R.string.start_session : R.string.end_session));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    private int getSliderValue(float progress) {
        // Shifts a zero-based rounded progress to a one-based score: 0.0 gives 1 and 8.6 gives 10,
        // which has no label.
        return Math.round(progress) + 1;
    }

    private void next() {
        CircularSeekBar seekArc = findViewById(R.id.seekArc);
        // The analytics value is the raw float progress, not the 1–9 score shown on screen.
        float feelingProgress = seekArc.getProgress();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "session-start-feeling");
        if (isStart) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "id-start");
        } else {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "id-end");
        }
        bundle.putString(FirebaseAnalytics.Param.VALUE, feelingProgress+"");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Intent i = new Intent();
        // Only the text label is returned; the launching activity reads it under
        // INTENT_FEELING_CLICKED.
        i.putExtra(INTENT_FEELING_CLICKED, feeling);
        setResult(RESULT_OK, i);
        finish();
    }

    private String getSliderLabel(int value) {
        // Any value outside 1–9 falls through to an empty string, which then becomes both the
        // displayed text and the returned feeling.
        switch (value) {
            case 1:
                return "Very stressed";
            case 2:
                return "Stressed";
            case 3:
                return "Anxious";
            case 4:
                return "Tense";
            case 5:
                return "Alert";
            case 6:
                return "OK";
            case 7:
                return "Calm";
            case 8:
                return "Relaxed";
            case 9:
                return "Very Relaxed";
        }
        return "";
    }
}
