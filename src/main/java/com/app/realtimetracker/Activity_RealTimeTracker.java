/*
 * Keeps one ViewPager built in code, whose pages come from reloadPages. reloadPages runs at
 * creation and again whenever DeviceViewModel's reload data changes. On a fresh start it reads
 * first_setup: any value but 100 starts the first-run chain, whose results return to
 * firstRunLauncher. nextSetupScreen picks the next screen; when it returns -1, first_setup becomes
 * 100 and the pages are rebuilt. onResume and onPause mark the app as started or stopped in
 * App_Application. The single menu entry opens SettingsActivity, asking for pref_passwd first when
 * one is stored.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.settings.SettingsActivity;
import com.app.rtt.settings.config.Screen;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * The main screen: a pager over the available screens of the screens table, starting at the one
 * marked first. Until the first setup is done it runs the first-run screens in turn, and the
 * setup steps again while the location permission is missing; its menu leads to the settings.
 */
public class Activity_RealTimeTracker extends AppCompatActivity {
    private final String Tag = "RTT_Activity_RealTimeTracker";

    private SharedPreferences settings;
    private ViewPager pager;
    private Adapter_Pager adapter;

    /**
     * registerForActivityResult must be called before the activity is started, and a field
     * initializer meets that.
     */
    private final ActivityResultLauncher<Intent> firstRunLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A result without data or without "flag" gives -1, which nextSetupScreen maps to
                // done, so the chain ends even when a screen returns nothing.
                int next = nextSetupScreen(result.getData() == null ? -1 : result.getData().getIntExtra("flag", -1));
                if (next >= 0) {
                    // Qualified with this because a lambda inside a field's own initializer cannot
                    // name that field by its simple name.
                    FirstRunActivity.launch(this, next, this.firstRunLauncher);
                    return;
                }
                // Reached from either launch path, including the permission-only one, so
                // first_setup is set to 100 each time the chain ends.
                settings.edit().putInt("first_setup", 100).commit();
                reloadPages();
            });

    /** The setup screen after the one that returned: first, country and language, setup steps, policy; -1 when done. */
    private int nextSetupScreen(int flag) {
        if (flag == FirstRunActivity.FLAG_FIRST_SCREEN) return FirstRunActivity.FLAG_COUNTRY_SCREEN;
        if (flag == FirstRunActivity.FLAG_COUNTRY_SCREEN) return FirstRunActivity.FLAG_SETTINGS_SCREEN;
        // From the start the chain runs FIRST, COUNTRY, SETTINGS, then POLICY only while
        // privacy_policy is false. A POLICY result, or any other flag, falls through to -1.
        if (flag == FirstRunActivity.FLAG_SETTINGS_SCREEN && !Commons.isPolicy(this)) return FirstRunActivity.FLAG_POLICY;
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        pager = new ViewPager(this);
        // A view without an id does not save its state across recreation, so the id keeps the
        // pager's state.
        pager.setId(R.id.pager);
        setContentView(pager);

        // The observer is tied to this activity's lifecycle; each new value rebuilds the page
        // list.
        new ViewModelProvider(this).get(DeviceViewModel.class).getReloadFragmentsData().observe(this, reload -> reloadPages());
        reloadPages();

        // After recreation the setup screens are not launched again; the registered launcher still
        // receives their results.
        if (savedInstanceState != null) return;
        if (settings.getInt("first_setup", 0) != 100) {
            Logger.i(Tag, "First setup is not done. Open setup screen", true);
            FirstRunActivity.launch(this, FirstRunActivity.FLAG_FIRST_SCREEN, firstRunLauncher);
        } else if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.i(Tag, "No location permission. Open setup steps", true);
            FirstRunActivity.launch(this, FirstRunActivity.FLAG_SETTINGS_SCREEN, firstRunLauncher);
        }
    }

    private void reloadPages() {
        ArrayList<String> pages = new ArrayList<>();
        // Defaults to 0, so the pager opens at the first available screen when none is marked
        // first; if several are marked, the last one wins.
        int first = 0;
        for (Screen screen : Commons.getScreens()) {
            if (screen.getAvailable() == 1) {
                if (screen.getFirst() == 1) {
                    // An index into pages, not into the table. Example: available A, B (first), C
                    // and unavailable D give pages [A, B, C] with first 1.
                    first = pages.size();
                }
                pages.add(screen.getScreenClass());
            }
        }
        Logger.i(Tag, "Pages: " + pages, false);
        // The adapter is created once; later calls swap its list and notify the pager.
        if (adapter == null) {
            adapter = new Adapter_Pager(getSupportFragmentManager(), pages);
            pager.setAdapter(adapter);
        } else {
            adapter.updateCursor(pages);
            adapter.notifyDataSetChanged();
        }
        pager.setCurrentItem(first);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set true only while this screen is in the foreground; onPause clears it.
        App_Application.getInstance().setAppStart(true);
    }

    @Override
    protected void onPause() {
        App_Application.getInstance().setAppStart(false);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_settings);
        return true;
    }

    /** The settings, behind the password when one is set. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An unset or empty pref_passwd opens the settings directly.
        if (settings.getString("pref_passwd", "").isEmpty()) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            SettingsActivity.enterPropertiesPasswordDlg(this, new SettingsActivity.OnSettingsPasswordInputListener() {
                @Override
                public void onPasswordInput(boolean passwordCorrect) {
                    if (passwordCorrect) {
                        startActivity(new Intent(Activity_RealTimeTracker.this, SettingsActivity.class));
                    } else {
                        CustomTools.ShowToast(Activity_RealTimeTracker.this, getString(R.string.pref_passwd_not_correct));
                    }
                }

                // Cancelling leaves the user on this screen.
                @Override
                public void onPasswordCancel() {
                }
            });
        }
        // Returns true for any item, since this screen adds only the settings entry.
        return true;
    }
}
