package com.app.rtt.settings;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;

/** The settings screen. The password set in pref_passwd gates it. */
public class SettingsActivity extends AppCompatActivity {

    /** Told whether the password typed in the settings password dialog was right. */
    public interface OnSettingsPasswordInputListener {
        void onPasswordInput(boolean passwordCorrect);

        void onPasswordCancel();
    }

    public static void enterPropertiesPasswordDlg(Activity activity, OnSettingsPasswordInputListener listener) {
        String password = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_passwd", "");
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_item_passwd)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onPasswordInput(input.getText().toString().equals(password)))
                .setNegativeButton(R.string.back, (dialog, which) -> listener.onPasswordCancel())
                .setOnCancelListener(dialog -> listener.onPasswordCancel())
                .show();
    }
}
