/*
 * Builds its form in code, with no layout file. onCreate fills the login field from pref_lgt_login
 * and wires the button to checkAccount. checkAccount rejects blank input before any network call,
 * disables the button and hands the credentials to a Connection account task. The task's delegate
 * carries the reply to onAccount, which re-enables the button and turns an empty, non-JSON or
 * non-1000 reply into an error text. On success onAccount saves the credentials and the reply,
 * then returns RESULT_OK. Every error in the form goes through showError.
 */
package com.app.lgtregistration;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.lib.constants.Connection;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account login form (Commons.get_login_form_params): checks login and password with the web
 * server's account request, stores them and returns RESULT_OK; a wrong login shows the error and
 * stays.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String Tag = "RTT_LoginActivity";

    private EditText login;
    private EditText password;
    private TextView error;
    private Button button;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "login_caption" extra overrides the title; without it the title falls back to the
        // string resource.
        String caption = getIntent().getStringExtra("login_caption");
        setTitle(caption != null ? caption : getString(com.app.realtimetracker.R.string.login_form_caption_lgt));

        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        login = new EditText(this);
        login.setHint(com.app.realtimetracker.R.string.account_user_label);
        login.setInputType(InputType.TYPE_CLASS_TEXT);
        // Pre-filled with the last accepted login, which onAccount stores under pref_lgt_login;
        // the password field always starts empty.
        login.setText(preferences.getString("pref_lgt_login", ""));
        layout.addView(login);

        password = new EditText(this);
        password.setHint(com.app.realtimetracker.R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        error = new TextView(this);
        error.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
        // GONE takes no space, so the form has no blank line until showError makes it visible.
        error.setVisibility(View.GONE);
        layout.addView(error);

        button = new Button(this);
        button.setText(com.app.realtimetracker.R.string.ok);
        button.setOnClickListener(v -> checkAccount());
        layout.addView(button);

        setContentView(layout);
    }

    private void checkAccount() {
        // Only the login is trimmed, so spaces in a password are kept and a login of only spaces
        // counts as empty.
        String user = login.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            showError(getString(com.app.realtimetracker.R.string.pref_passwd_not_correct));
            return;
        }
        // Stays disabled until onAccount runs, so a second tap cannot start a second request for
        // the same entry.
        button.setEnabled(false);
        error.setVisibility(View.GONE);
        Connection.TaskAccountInfoThread task = new Connection.TaskAccountInfoThread(this);
        // The delegate captures user and pass from this call, so onAccount stores exactly what was
        // sent even if the fields change while waiting.
        task.delegate = reply -> onAccount(user, pass, reply);
        // The fourth parameter is the stored pref_imei, or "" when none is stored.
        task.setParams(user, pass, Commons.getCurrentLocale(this), preferences.getString("pref_imei", ""));
        task.start();
    }

    private void onAccount(String user, String pass, String reply) {
        button.setEnabled(true);
        // No reply is shown as offline, not as a wrong password.
        if (reply == null || reply.isEmpty()) {
            showError(getString(com.app.realtimetracker.R.string.label_offline));
            return;
        }
        try {
            // Only result 1000 is accepted; a JSON object without "result" gives optInt 0 and
            // counts as a wrong password.
            if (new JSONObject(reply).optInt("result") != 1000) {
                showError(getString(com.app.realtimetracker.R.string.pref_passwd_not_correct));
                return;
            }
        } catch (JSONException e) {
            // A reply that is not a JSON object is logged with its text and shown as offline.
            Logger.e(Tag, "Account reply is not JSON: " + reply, e, false);
            showError(getString(com.app.realtimetracker.R.string.label_offline));
            return;
        }
        Logger.i(Tag, "Login " + user + " accepted", true);
        // The raw reply is kept under "last_req_" followed by the login, one entry per account.
        SharedPreferences.Editor editor = preferences.edit()
                .putString("pref_lgt_login", user)
                .putString("pref_lgt_passwd", pass)
                .putString("last_req_" + user, reply);
        // A registration waiting for confirmation is confirmed by the login, so the account can be loaded.
        if (getIntent().getBooleanExtra("reg_not_confirm", false)) {
            editor.putInt("reg_state", 0);
        }
        // commit writes synchronously before setResult, so the values are in place when the caller
        // gets RESULT_OK.
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }

    private void showError(String text) {
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }
}
