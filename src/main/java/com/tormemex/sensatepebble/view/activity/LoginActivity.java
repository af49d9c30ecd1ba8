/*
 * Gates first use of the app behind a syntactically valid email and a ticked privacy checkbox. The
 * button click and the keyboard Done action both lead to onClick, which checks the email first and
 * the checkbox second. When both pass, it records completion through User, closes this screen and
 * opens onboarding. The email text is only validated here and is never stored. The back key is
 * disabled, and the agreement text carries a tappable privacy-policy link.
 */
package com.tormemex.sensatepebble.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tormemex.sensatepebble.R;
import com.tormemex.sensatepebble.model.disk.User;
import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    private EditText emailEditText;
    private TextInputLayout emailTextInputLayout;
    private CheckBox privacyCheckBox;
    private TextView acceptTermsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEditText = findViewById(R.id.emailEditText);
        Button loginOrRegisterButton = findViewById(R.id.loginOrRegisterButton);
        loginOrRegisterButton.setOnClickListener(this);
        emailTextInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText.setOnEditorActionListener(this);
        emailEditText.addTextChangedListener(this);
        acceptTermsText = findViewById(R.id.acceptTermsText);
        privacyCheckBox = findViewById(R.id.privacyCheckbox);
        setTextWithLink();
    }

    @Override
    public void onClick(View v) {
        // Email errors take priority: the checkbox error appears only once the address is valid.
        if (isValidEmail(emailEditText.getText())) {
            if (privacyCheckBox.isChecked()) {
                // Completion is recorded before finishing so that later launches can skip this
                // screen.
                User.setLoginScreenComplete(this);
                finish();
                Intent intent = new Intent(this, OnBoardingActivity.class);
                startActivity(intent);
            } else {
                privacyCheckBox.setError("Please check!");
            }
        } else {
            emailTextInputLayout.setError(getString(R.string.email_error));
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        // Empty or null input fails early, before the platform email pattern is applied to the
        // whole text.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Clears the email error as soon as the user starts editing, so a stale error is not left
        // showing.
        emailTextInputLayout.setError(null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,int count) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The view argument is ignored by onClick, so passing the text field here behaves like
            // a button press.
            onClick(v);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // prevent user from backing out of screen
    }

    public void setTextWithLink() {
        // Builds the text as the agreement prefix, a space, then the policy phrase, which is the
        // only clickable part.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.privacy_policy_i_agree));
        spannableStringBuilder.append(" ");
        SpannableString privacySpannableString = new SpannableString(getString(R.string.privacy_policy));
        ClickableSpan clickableSpannable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/pages/privacy-policy"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        // The span covers the whole policy phrase; exclusive bounds stop it spreading to text
        // inserted at either edge.
        privacySpannableString.setSpan(clickableSpannable, 0, privacySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(privacySpannableString);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        acceptTermsText.setMovementMethod(LinkMovementMethod.getInstance());
        acceptTermsText.setLinksClickable(true);
        acceptTermsText.setText(spannableStringBuilder);
    }
}
