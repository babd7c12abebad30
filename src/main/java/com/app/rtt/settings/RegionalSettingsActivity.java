/*
 * Lets the user pick the app language and the account region, and test whether the server domain
 * for the chosen region can be reached. A language change is stored as a 1-based "pref_language"
 * and the activity is recreated. A region change writes "pref_region" and "pref_domain" (".ru" for
 * the Russia entry, ".com" otherwise). The check button runs CustomTools.checkConnectToDomain on a
 * worker thread and posts the result back to the main thread, where it sets
 * is_new_domain_available. When leaving with a changed domain or region and no successful check
 * since, a dialog lets the user stay or roll both keys back.
 */
package com.app.rtt.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegionalSettingsActivity extends AppCompatActivity {

    private final String Tag = "RTT_Regional_Settings";
    /**
     * Set to true in onCreate so the region listener ignores its first callback, which reports the
     * selection made while configuring the spinner rather than a user choice.
     */
    private boolean is_first_selection ;
    /**
     * Becomes true only when a check succeeds; a region change or a new check clears it, so
     * leaving after a change needs a fresh successful check.
     */
    private boolean is_new_domain_available;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Read from preferences in each onCreate, including after a language recreate, and compared
     * with the stored domain when leaving.
     */
    private String previous_domain;
    private String previous_region;
    private Toolbar toolbar;
    /**
     * 1-based language number from Commons.initLocale; spinner positions are 0-based, so language
     * 2 maps to position 1.
     */
    private int langType;
    private AppCompatSpinner langSpinner;
    private ArrayAdapter<String> langAdapter;
    private AppCompatSpinner regionSpinner;
    private ArrayAdapter<String> regionAdapter;
    private TextView connection_result;
    private LinearLayout customProgress;
    private MaterialButton checkConnectionButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The chosen locale is applied before the base context is attached, so every resource
        // lookup in this activity uses it; SplitCompat then makes split-module resources available
        // here.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase)); //custom override of attachBaseContext
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regional_settings);

        Logger.i(Tag, "onCreate",false);

        this.toolbar = (Toolbar) findViewById(com.lgt.updater.R.id.toolbar);
        setSupportActionBar(this.toolbar);
        toolbar.setNavigationIcon(com.lgt.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
            // A first press pops a fragment if one is stacked; the leave logic runs when nothing
            // was popped or the pop emptied the back stack.
            if(!getSupportFragmentManager().popBackStackImmediate() || getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Logger.i(Tag, "back arrow pressed",false);
                onBackFromActivity();
            }
        });

        langType = Commons.initLocale(this);
        langSpinner = (AppCompatSpinner) findViewById(R.id.lang_spinner);
        regionSpinner = (AppCompatSpinner) findViewById(R.id.region_spinner);
        connection_result = (TextView) findViewById(R.id.connection_result_text);
        customProgress = (LinearLayout) findViewById(R.id.customProgress);
        customProgress.setVisibility(View.GONE);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor shared by the region listener and the rollback in the leave dialog.
        settings_editor = settings.edit();

        previous_domain = settings.getString("pref_domain", "");
        is_new_domain_available = false;
        // Both flags must be set before the spinners are configured, because their listeners read
        // them.
        is_first_selection = true;

        setLangSpinner(savedInstanceState);
        setRegionSpinner(savedInstanceState);

        checkConnectionButton = (MaterialButton) findViewById(R.id.button_check_connection);
        checkConnectionButton.setOnClickListener(view -> {
            // Disabling the button prevents overlapping checks; getCheckResult enables it again
            // when the result arrives.
            checkConnectionButton.setEnabled(false);
            connection_result.setVisibility(View.GONE);
            customProgress.setVisibility(View.VISIBLE);
            is_new_domain_available = false;
            checkConnect();
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.nav_account_region);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Logger.i(Tag, "back button pressed",false);
        onBackFromActivity();
    }

    private void onBackFromActivity() {
        String new_domain = settings.getString("pref_domain", "");
        String new_region = settings.getString("pref_region", "");
        Logger.i(Tag, "new domain - " + new_domain + " previous domain - " + previous_domain, false);
        Logger.i(Tag, "new region - " + new_region + " previous region - " + previous_region, false);
        // Case-insensitive comparison against the values captured at creation; if neither key
        // changed, the activity closes with no prompt.
        if (!new_domain.equalsIgnoreCase(previous_domain) || !new_region.equalsIgnoreCase(previous_region)) {
            if (!is_new_domain_available) {
                //prompt user for use previous domain
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(com.lgt.updater.R.string.warning_title));
                builder.setMessage(getString(R.string.lang_region_alert_dialog_message));
                // OK only dismisses the dialog, keeping the user on this screen with the new
                // settings still stored.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                });
                builder.setNegativeButton(com.lgt.updater.R.string.cancel, (dialog, which) -> {
                    // Both keys are rolled back together so domain and region stay consistent;
                    // after a restore both hold the values read when the screen was recreated.
                    settings_editor.putString("pref_domain", previous_domain).commit();
                    settings_editor.putString("pref_region", previous_region).commit();
                    super.onBackPressed();
                });
                builder.show();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    private void setLangSpinner(Bundle savedInstanceState) {
        if (null != langSpinner) {
            langAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            if (null != savedInstanceState) {
                // On restore, the position comes from the saved "lang" key; Bundle.getInt yields 0
                // when the key is absent, selecting the first entry.
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            } else {
                langSpinner.setSelection(langType - 1);
            }

            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Maps the current language to its position, falling back to 0 when langType
                    // is 0 or negative. The initial callback lands on this same position, so it
                    // does not trigger a recreate loop.
                    int index = 0;
                    if (langType > 0) {
                         index = langType -1;
                    }

                    // Example: with langType 2 (index 1), picking position 0 stores "1" and
                    // recreates the activity, so attachBaseContext applies the new locale.
                    if (index != pos) {
                        settings.edit().putString("pref_language", String.valueOf(pos + 1)).commit();
                        CustomTools.recreateActivityCompat(RegionalSettingsActivity.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private void setRegionSpinner(Bundle savedInstanceState) {
        if (null != regionSpinner) {
            regionAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, getResources().getStringArray(R.array.regions_values));
            regionSpinner.setAdapter(regionAdapter);
            if (null != savedInstanceState) {
                // After a recreate, the region stored so far becomes the baseline, so a region
                // chosen before a language change counts as the previous one.
                previous_region = settings.getString("pref_region", "");
                regionSpinner.setSelection(savedInstanceState.getInt("region"));
            } else {
                // Without stored values, the country falls back to the system locale and the
                // region to RegionUtils' mapping of that country; the spinner then selects that
                // entry by its text.
                String country = settings.getString("pref_country", Resources.getSystem().getConfiguration().locale.getCountry());
                String region = settings.getString("pref_region", RegionUtils.getRegionByCountryCode(country));
                previous_region = region;
                regionSpinner.setSelection(regionAdapter.getPosition(region));
            }


            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                   if (!is_first_selection) {
                       if (regionSpinner.getAdapter() != null) {
                           // Reads the item at the spinner's current selection, which is the
                           // position just reported to this callback.
                           String selectedItem = regionSpinner.getAdapter().getItem(regionSpinner.getSelectedItemPosition()).toString();
                           // Only the Russia entry maps to ".ru"; every other region uses ".com".
                           if (selectedItem.equalsIgnoreCase(RegionUtils.RUSSIA)) {
                               settings_editor.putString("pref_domain", ".ru").commit();
                           } else {
                               settings_editor.putString("pref_domain", ".com").commit();
                           }
                           settings_editor.putString("pref_region", selectedItem).commit();
                       }

                       // Resets the result text to the prompt and clears availability, so the old
                       // check result no longer counts for the new region.
                       connection_result.setText(getResources().getString(R.string.lang_region_check_connection));
                       connection_result.setTextColor(Color.WHITE);
                       connection_result.setGravity(Gravity.LEFT);
                       is_new_domain_available = false;
                   }
                   else {
                        is_first_selection = false;
                   }
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
           }
           });
        }
    }

    private void checkConnect() {
        Logger.i(Tag, "check connect to domain", false);
        // A new single-thread executor is created for each check and shut down from the main
        // thread once its one result has been posted.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.submit(() -> {
            // A one-element array lets the lambda store the blocking check's result before it is
            // handed to the main-thread Runnable.
            final Boolean[] result = {false};
            result[0] = CustomTools.checkConnectToDomain(this);

            // Views may only be touched on the main thread, so the result is applied through a
            // main-looper Handler.
            handler.post(() -> {
                Logger.i(Tag, "result = " + String.valueOf(result[0]), false);
                getCheckResult(result[0]);
                executorService.shutdown();
            });
        });
    }


    private void getCheckResult(Boolean res) {
        connection_result.setVisibility(View.VISIBLE);
        customProgress.setVisibility(View.GONE);
        checkConnectionButton.setEnabled(true);

        if (res) {
            //all good
            Logger.i(Tag,"Domain is available",false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_ok));
            connection_result.setTextColor(Color.GREEN);
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            // A successful check marks the domain usable, so onBackFromActivity will close without
            // the rollback dialog.
            is_new_domain_available = true;
            if (regionSpinner != null) {
                // Stores the currently selected region again, so "pref_region" matches the region
                // that was just checked.
                String selectedItem = String.valueOf(regionSpinner.getSelectedItem());
                settings.edit().putString("pref_region", selectedItem).commit();
            }
        }
        else {
            Logger.i(Tag,"Domain is not available",false);
            connection_result.setText(getResources().getString(R.string.lang_region_check_connection_fail));
            connection_result.setTextColor(Color.RED);
            connection_result.setGravity(Gravity.CENTER_HORIZONTAL);
            // After a failed check the flag stays false, so leaving with changed settings still
            // shows the dialog.
            is_new_domain_available = false;
        }
    }
}
