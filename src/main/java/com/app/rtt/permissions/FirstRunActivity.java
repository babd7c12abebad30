/*
 * Runs one-time screens chosen by the integer "flag" extra: country and language choice, the
 * first-run welcome text, a privacy-policy page in a WebView, or a step-by-step wizard that sends
 * the user to system settings pages so tracking can keep running in the background. onCreate reads
 * the flag, sets up the views and the agree-button handler for that mode, and for the wizard
 * restores setupStep, lastStepAgree and isAgreeButton from saved state before showing the current
 * step through the matching setSetupN method. Every settings launcher result and every permission
 * result calls setAgreeButtonEnabled, and the wizard's Next handler checks that record before it
 * lets the user move past a step. Choices are written to the default SharedPreferences under keys
 * such as pref_language, pref_country, pref_imei and privacy_policy. The static launch and
 * startForResult helpers post the start intent with a 100 ms delay.
 */
package com.app.rtt.permissions;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.realtimetracker.Activity_Instructions;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.databinding.FirstRunActivityLayoutBinding;
import com.app.rtt.wear.WearViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/***
 * Класс активности запуска 1 раз
 ***/
public class FirstRunActivity extends AppCompatActivity {
    /**
     * Logging tag, also passed to Commons.StopTracker and to the wear message sender.
     */
    private final String Tag = "FirstRunActivity";

    /**
     * Request code matched in onActivityResult; when it matches, a device identifier is stored and
     * the activity closes.
     */
    public static final int IMEI_REQUEST = 5000;
    /**
     * Values of the "flag" extra. onCreate has branches for 0, 1 and 3, and any other value,
     * including FLAG_SETTINGS_SCREEN, takes the settings wizard branch.
     */
    public static final int FLAG_COUNTRY_SCREEN = 0;
    public static final int FLAG_FIRST_SCREEN = 1;
    public static final int FLAG_SETTINGS_SCREEN = 2;
    public static final int FLAG_POLICY = 3;


    private final int gapWidthPx = 40;
    /**
     * Stays FLAG_FIRST_SCREEN only when the intent has no extras; if extras exist but lack "flag",
     * Bundle.getInt returns 0 and the country screen is shown.
     */
    private int flag = FLAG_FIRST_SCREEN; //страница 0 - выбор страны, экрана 1 - то, что показывается сразу после установки, экрана 2 - показ окна настроек, экрана 3 - политика конфиденциальности
    /**
     * One-based language index from Commons.initLocale, while spinner positions are zero-based, so
     * langType - 1 is the matching spinner position (langType 2 is position 1).
     */
    private int langType;

    /**
     * Set to true only after setLangSpinner has set the adapter and the first selection; until
     * then the selection listener never writes preferences or recreates the activity.
     */
    private boolean isLangSelected = false;
    private ArrayAdapter<String> langAdapter;

    private FloatingActionButton upButton;
    private TextView descripton, header;
    private ProgressBar progressBar;
    private ScrollView countryLayout;
    private Button agreeButton, manualButton;
    private CheckBox policyCheck;
    private WebView webView;
    private AppCompatSpinner langSpinner, countrySpinner;
    private DeviceViewModel viewModel;
    private SharedPreferences settings;
    private FirstRunActivityLayoutBinding binding;


    /**
     * One-based index of the current wizard step, saved under "step". A value above maxStepSize
     * means the finish screen is showing.
     */
    private int setupStep = 1;

    /**
     * True once the user has acted on the current step. The Next handler sets it back to false
     * each time it moves to a step that is not past maxStepSize.
     */
    private boolean isAgreeButton;

    /**
     * Records an action for the current step. Because lastStepAgree keeps that step number, going
     * Back and then Next again does not ask for the action once more: after acting on step 2, Back
     * from 3 to 2 and Next to 3 both pass, but Next from 3 is refused until step 3 is acted on.
     */
    private void setAgreeButtonEnabled() {
        isAgreeButton = true;
        lastStepAgree = setupStep;
    }

    /**
     * Opens this app's details settings from step 4; any returned result, whatever its resultCode,
     * counts as an action.
     */
    private final ActivityResultLauncher<Intent> setup3Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                setAgreeButtonEnabled();
            });


    /**
     * Opens the background data restriction settings from step 3; any result counts as an action.
     */
    private final ActivityResultLauncher<Intent> setup2Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                setAgreeButtonEnabled();
            });

    /**
     * Used by step 2 and by the settings button of the finish screen; any result counts as an
     * action.
     */
    private final ActivityResultLauncher<Intent> setup1Launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                setAgreeButtonEnabled();
            });

    /**
     * Used by step 1 to ask that battery optimization be ignored; any result counts as an action.
     */
    private final ActivityResultLauncher<Intent> setupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                setAgreeButtonEnabled();
            });

    /**
     * Recomputed in onCreate for the wizard: 5, minus one on Android 11+ when background location
     * is already granted, minus one below Android 11. On Android 10 that gives 4, and on Android
     * 12 with the permission granted it gives 4.
     */
    private int maxStepSize = 5;
    /**
     * Step at which setAgreeButtonEnabled last ran, saved under "last_step". It is overwritten
     * each time, so acting again on an earlier step lowers it.
     */
    private int lastStepAgree = 0;

    //Флаг получения разрешений
    private boolean allSet = true;

    /**
     * Shows the last wizard screen after hiding every step layout. With allSet true the heading
     * before the first blank line of the congratulation text is drawn twice as large, bold, white
     * and centered; with allSet false the error text is shown plain. The agree button then becomes
     * the complete button and closes the activity.
     */
    private void finishStep() {
        hideAllSteps();
        String mess = getString(allSet ? R.string.congratulation : R.string.set_error);
        SpannableString finishText = new SpannableString(mess);
        // The span range runs from 0 to the first "\n\n", so only the first paragraph is styled;
        // text without a blank line gets no styling.
        if (mess.contains("\n\n")) {
            finishText.setSpan(new RelativeSizeSpan(2f), 0, mess.indexOf("\n\n"), 0);
            finishText.setSpan(new StyleSpan(Typeface.BOLD), 0, mess.indexOf("\n\n"), 0);
            finishText.setSpan(new ForegroundColorSpan(getResources().getColor(com.lgt.updater.R.color.colorWhite)), 0, mess.indexOf("\n\n"), 0);
            finishText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, mess.indexOf("\n\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        descripton.setText(allSet ? finishText : mess);

        descripton.setVisibility(View.VISIBLE);
        manualButton.setVisibility(View.GONE);
        // When a step failed, the manual button gets the go-to-settings label and opens the
        // general settings page; if that launch fails, the user is warned and the action is still
        // recorded.
        if (!allSet) {
            manualButton.setText(R.string.map_settings_go_text);
            manualButton.setOnClickListener(v -> {
                Intent intentSettings = new Intent(Settings.ACTION_SETTINGS);
                try {
                    setup1Launcher.launch(intentSettings);
                } catch (Exception e) {
                    showAlert(getString(R.string.no_settings));
                    setAgreeButtonEnabled();
                }
            });
        }
        agreeButton.setText(R.string.complete_button);
        // Replaces the wizard's Next handler, so from here a press only closes the activity.
        agreeButton.setOnClickListener(v->{
            finish();
        });
    }

    /**
     * Step 5 appears only on Android 11+ when background location is not yet granted; otherwise
     * the wizard goes straight to the finish screen, which is also how steps 4 and 5 are skipped
     * on older systems.
     */
    private void setSetup5() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                !CustomTools.check_permission(this, ACCESS_BACKGROUND_LOCATION)) {
            binding.settings3Layout.setVisibility(View.GONE);
            binding.settings4Layout.setVisibility(View.VISIBLE);
            binding.set4Title.setText(R.string.permission_bg_use);
            String res = getString(R.string.permission_bg_use_desc);
            SpannableString textUse = new SpannableString(res);
            if (res.contains("\n\n")) {
                // The highlight covers the text from the first to the last blank line: for
                // "A\n\nB\n\nC" it covers "\n\nB". With a single blank line both indexes are equal
                // and the span is empty.
                textUse.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
                textUse.setSpan(new StyleSpan(Typeface.BOLD), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
            }
            binding.set4Desc.setText(textUse);
            binding.set4Button.setOnClickListener(v -> {
                // The request code is not checked in onRequestPermissionsResult. Any permission
                // result unlocks the Next button, whether granted or denied. The system grants
                // background location only after the location itself, so that is asked first.
                ActivityCompat.requestPermissions(this, new String[]{CustomTools.check_permission(this,
                        ACCESS_FINE_LOCATION) ? ACCESS_BACKGROUND_LOCATION : ACCESS_FINE_LOCATION}, 3002);
            });
        } else {
            finishStep();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Records the action for whatever setupStep is current, so once the step 5 permission
        // dialog closes, Next leads to the finish screen.
        setAgreeButtonEnabled();
    }

    /**
     * Warning dialog whose single OK button only dismisses it.
     */
    private void showAlert(String res) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(com.lgt.updater.R.string.warning_title).setMessage(res).setPositiveButton(R.string.ok, null).show();
    }
    /**
     * Step 4 is only shown on Android 11+ (R and above); on older systems it chains into
     * setSetup5, which there goes on to finishStep.
     */
    private void setSetup4() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //для Android 11+
            binding.settings2Layout.setVisibility(View.GONE);
            binding.settings3Layout.setVisibility(View.VISIBLE);
            binding.set3Title.setText(R.string.permission_use);
            String res = getString(R.string.permission_use_desc);
            SpannableString textUse = new SpannableString(res);
            if (res.contains("\n\n")) {
                textUse.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
                textUse.setSpan(new StyleSpan(Typeface.BOLD), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
            }
            binding.set3Desc.setText(textUse);
            binding.set3Button.setOnClickListener(v -> {
                Intent sintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                sintent.setData(Uri.fromParts("package", this.getPackageName(), null));
                try {
                    // If no activity can handle the intent, allSet becomes false, the action is
                    // recorded and the agree button is clicked in code; because the record was
                    // just made, that click passes the Next check and moves past this step.
                    setup3Launcher.launch(sintent);
                } catch (Exception ex) {
                    allSet = false;
                    setAgreeButtonEnabled();
                    showAlert(getString(R.string.no_settings));
                    agreeButton.performClick();
                }
            });
        } else {
            setSetup5();
        }
    }

    /**
     * Step 3 is shown on every version. It swaps the step 2 layout for the step 3 layout and
     * points its button at the background data restriction settings for this package.
     */
    private void setSetup3() {
        binding.settings1Layout.setVisibility(View.GONE);
        binding.settings2Layout.setVisibility(View.VISIBLE);
        binding.set2Title.setText(R.string.background_use);
        String res = getString(R.string.background_use_desc);
        SpannableString textUse = new SpannableString(res);
        if (res.contains("\n\n")) {
            textUse.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
            textUse.setSpan(new StyleSpan(Typeface.BOLD), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
        }
        binding.set2Desc.setText(textUse);
        binding.set2Button.setOnClickListener(v -> {

            Intent sintent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
            // The data Uri has the form "package:<this package name>", which ties the settings
            // page to this app.
            sintent.setData(Uri.fromParts("package", this.getPackageName(), null));
            try {
                setup2Launcher.launch(sintent);
            } catch (Exception e) {
                allSet = false;
                setAgreeButtonEnabled();
                showAlert(getString(R.string.no_settings));
                agreeButton.performClick();
            }
        });
    }

    /**
     * Step 2 covers power optimization. The title and text depend on whether the system is newer
     * than Android 10, and so does the page opened: this app's details page on 11+, the general
     * settings page below that.
     */
    private void setSetup2() {
        binding.settingsLayout.setVisibility(View.GONE);
        binding.settings1Layout.setVisibility(View.VISIBLE);


        // From step 2 on, the manual button acts as Back; setSetup1 hides it again so Back cannot
        // be pressed on step 1.
        manualButton.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            String res = getString(R.string.optimize_use_desc);
            SpannableString textUse = new SpannableString(res);
            if (res.contains("\n\n")) {
                textUse.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
                textUse.setSpan(new StyleSpan(Typeface.BOLD), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
            }
            binding.set1Title.setText(R.string.optimize_use);
            binding.set1Desc.setText(textUse);
        } else {
            String res = getString(R.string.optimize_use_desc_8);
            SpannableString textUse = new SpannableString(res);
            if (res.contains("\n\n")) {
                textUse.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
                textUse.setSpan(new StyleSpan(Typeface.BOLD), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
            }
            binding.set1Title.setText(R.string.optimize_use_8);
            binding.set1Desc.setText(textUse);
        }

        binding.set1Button.setOnClickListener(v -> {

            Intent sintent;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                sintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                sintent.setData(Uri.fromParts("package", this.getPackageName(), null));
            } else {
                sintent = new Intent(Settings.ACTION_SETTINGS);
            }
            try {
                setup1Launcher.launch(sintent);
            } catch (Exception ex) {
                allSet = false;
                setAgreeButtonEnabled();
                showAlert(getString(R.string.no_settings));
                agreeButton.performClick();
            }
        });
    }


    /**
     * Переопределяем метод для установки Контекст с локализованными настройками из настроек приложения
     * @param newBase из метода
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced with one localized from the app settings before super runs,
        // so every resource of this activity resolves in the chosen language. SplitCompat then
        // makes resources from on-demand modules available here.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }


    /**
     * Переопределённый метод создания
     *
     * @param savedInstanceState состояние активности
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view setup, because the language spinner and setCountry both use
        // langType.
        langType = Commons.initLocale(this);

        binding = FirstRunActivityLayoutBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        settings = PreferenceManager.getDefaultSharedPreferences(FirstRunActivity.this);
        // Wizard progress is restored only when the activity is recreated; on a fresh start the
        // field values apply (step 1, lastStepAgree 0, no action recorded). A saved bundle without
        // "last_step" gives 1.
        if (savedInstanceState != null)
            setupStep = savedInstanceState.getInt("step", 1);

        if (savedInstanceState != null)
            lastStepAgree = savedInstanceState.getInt("last_step", 1);

        if (savedInstanceState != null)
            isAgreeButton = savedInstanceState.getBoolean("agree", false);


        descripton = findViewById(R.id.description);
        header = findViewById(com.lgt.updater.R.id.header);
        agreeButton = findViewById(R.id.agree_button);
        manualButton = findViewById(R.id.manual_button);
        webView = findViewById(com.lgt.updater.R.id.webview);
        policyCheck = findViewById(R.id.check_policy);
        progressBar = findViewById(com.lgt.updater.R.id.progress);
        countryLayout = findViewById(R.id.country_lang_layout);
        upButton = findViewById(R.id.up_fab);

        // The mode comes from the "flag" extra put there by launch or startForResult.
        if ((getIntent() != null) && (getIntent().getExtras() != null))
            flag = getIntent().getExtras().getInt("flag");

        // The country screen and the first screen use different spinners, and the first screen
        // also shows its language row. In every other mode langSpinner stays null, so language
        // saving and the selection listener are skipped.
        if (flag == FLAG_COUNTRY_SCREEN) {
            langSpinner = findViewById(R.id.lang_spinner);
        }
        if (flag == FLAG_FIRST_SCREEN) {
            langSpinner = findViewById(R.id.lang1_spinner);
            this.findViewById(R.id.lang1_layout).setVisibility(View.VISIBLE);
        }


        // Looked up in every mode, since setCountry and onBackPressed read it.
        countrySpinner = findViewById(R.id.country_spinner);

        // Handler for the agree button in each mode. In the wizard on Android 8+ it is replaced
        // further down by the Next handler, so the last else branch here only runs for the
        // settings mode below Android 8.
        agreeButton.setOnClickListener(v -> {
            if (flag == FLAG_COUNTRY_SCREEN) {
                // Stored one-based as a string: spinner position 0 is saved as "1".
                settings.edit().putString("pref_language", String.valueOf(langSpinner.getSelectedItemPosition() + 1)).commit();
                if (countrySpinner != null && countrySpinner.getAdapter() != null) {
                    // The selected country's code is saved, and the domain setting is derived from
                    // it: ".ru" only for the code "ru" in any letter case, ".com" for every other
                    // code.
                    Country item = (Country) countrySpinner.getAdapter().
                            getItem(countrySpinner.getSelectedItemPosition());
                    String countrySelected = item.getCode();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("pref_country", countrySelected);
                    ed.commit();
                    if (countrySelected.equalsIgnoreCase("ru"))
                        ed.putString("pref_domain", ".ru").commit();
                    else
                        ed.putString("pref_domain", ".com").commit();
                } else
                    settings.edit().putString("pref_country", "ru").commit();
                finish();
            } else if (flag == FLAG_FIRST_SCREEN) {

                //в качестве идентификатора устройства сохраняем ANDROID_ID
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // ANDROID_ID is only stored when it is not null and not empty; the activity closes
                // either way.
                if (android_id != null && !android_id.equals(""))
                    settings.edit().putString("pref_imei", android_id).commit();
                finish();
            } else if (flag==FLAG_POLICY){
                // The checkbox state is stored before the dialog opens, so cancelling the dialog
                // still leaves privacy_policy false.
                settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
                if (!policyCheck.isChecked()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(FirstRunActivity.this);
                    builder.setTitle(com.lgt.updater.R.string.warning_title);
                    builder.setMessage(R.string.policy_dialog_message);
                    builder.setPositiveButton(getString(R.string.agree_button), (dialog, which) -> {
                        // A missing Service_start_type reads as -1, which also counts as not 0, so
                        // the tracker is stopped and a toast is shown before closing.
                        if (settings.getInt("Service_start_type", -1) != 0) {
                            Commons.StopTracker(FirstRunActivity.this, false, Tag, "1");
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.policy_service_stop));
                        }
                        finish();
                    });
                    // Cancel only dismisses the dialog and leaves the policy screen open.
                    builder.setNegativeButton(getString(com.lgt.updater.R.string.cancel), (dialog, which) -> {
                    });
                    builder.show();
                } else
                    finish();
            }
            else {
                finish();
            }

        });


        // Country mode hides the description, shows the country and language layout, fills the
        // language spinner, and builds the country list from the system ISO codes because null is
        // passed.
        if (flag == FLAG_COUNTRY_SCREEN) {

            descripton.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);

            setLangSpinner(savedInstanceState);

            setCountry(null);
        } else if (flag == FLAG_FIRST_SCREEN) {
            // If the platform setting is empty or equals the current domain, the platform name is
            // shown instead.
            String mainDomain = WebApi.getMonitoringPlatform(this, "");
            if (mainDomain.equals("") || mainDomain.equalsIgnoreCase(WebApi.getDomain(this))) {
                mainDomain = WebApi.getMonitoringPlatformName(this);
            }
            setLangSpinner(savedInstanceState);
            String displayName;
            // The name becomes an HTML link only when it matches the main domain; otherwise it is
            // plain text.
            if (WebApi.equalMainDomain(mainDomain)) {
                displayName = "<a href=\"" + WebApi.getHttpsDomainPath( this)+"\">"+mainDomain
                        +"</a>";
            } else {
                displayName = mainDomain;
            }

            // The message is HTML formatted with the app name and the platform name, and
            // LinkMovementMethod makes any link in it clickable.
            Spanned first_run_mess = Html.fromHtml(getString(R.string.first_run_dialog_message
                    , getString(com.lib.logger.R.string.app_name), displayName));
            descripton.setText(first_run_mess);
            descripton.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (flag == FLAG_POLICY)
        {
            header.setText(R.string.policy_title);
            findViewById(R.id.header_icon).setVisibility(View.GONE);
            header.setTextSize(18);
            header.setGravity(Gravity.CENTER);

            webView.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(getResources().getColor(com.lgt.updater.R.color.colorScreenSubCard));

            progressBar.setVisibility(View.VISIBLE);
            // Without a stored country, the system locale's country is used.
            String country = settings.getString("pref_country", Resources.getSystem().getConfiguration().locale.getCountry());
            // Four asset pages are chosen by UI language (ru or any other) and country (ru or by,
            // or any other). For example, English UI and country "de" load en_est_policy.html.
            if (Commons.getCurrentLocale(this).equalsIgnoreCase("ru")) {
                if (country.equalsIgnoreCase("ru") || country.equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/ru_policy.html");
                else
                    webView.loadUrl("file:///android_asset/ru_est_policy.html");
            } else {
                if (country.equalsIgnoreCase("ru") || country.equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/en_policy.html");
                else
                    webView.loadUrl("file:///android_asset/en_est_policy.html");
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Links with an http or https scheme are handed to an external viewer, and
                    // returning true stops the WebView from loading them; other links, such as
                    // anchors inside the asset page, load in place.
                    final Uri uri = request.getUrl();
                    if (uri != null && uri.getScheme().contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // After an in-page anchor jump ("#" in the URL) the up button appears if the
                    // WebView has history to go back to.
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (url.contains("#"))
                        upButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
                    super.onPageFinished(view, url);
                }

            });
            // The up button returns from an anchor jump through WebView history, or scrolls to the
            // top when there is no history, then hides itself.
            upButton.setOnClickListener(v -> {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    if (webView.getScrollY()!=0) {
                        webView.scrollTo(0, 0);
                    }
                upButton.setVisibility(View.GONE);
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6+ the up button is shown only while the page is scrolled more than
                // 400 pixels down.
                webView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    if (webView.getScrollY() > 400)
                        upButton.setVisibility(View.VISIBLE);
                    else
                        upButton.setVisibility(View.GONE);
                });
            }

            descripton.setVisibility(View.GONE);
            // Each toggle saves privacy_policy, enables the agree button only when checked and
            // sets its text color; on the wear package the new state is also sent to the watch.
            policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (getPackageName().contains("wearos")) {
                    Logger.v(Tag, "Send policy check on wear." ,false);
                    Commons.sendWearMesasage(this, new WearViewModel.WearMesssage("set_policy_check", String.valueOf(isChecked)), Tag);
                }
                settings.edit().putBoolean("privacy_policy", isChecked).commit();
                agreeButton.setEnabled(isChecked);
                if (!isChecked)
                    agreeButton.setTextColor(getResources().getColor(R.color.colorNavigation));
                else
                    agreeButton.setTextColor(getResources().getColor(R.color.color_text));
            });
            // setChecked fires the listener only when the value changes, so the next line sets the
            // button state itself for the case where the saved value is already unchecked.
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
            agreeButton.setEnabled(policyCheck.isChecked());
            policyCheck.setVisibility(View.VISIBLE);
            agreeButton.setText(R.string.ready_button);
        } else {
            // Settings mode: the manual button opens the instructions activity with an asset page
            // picked by whether the system is Android 8 or newer.
            manualButton.setVisibility(View.VISIBLE);
            manualButton.setOnClickListener(v-> {
                Intent intent = new Intent(this, Activity_Instructions.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a8_file));
                else
                    intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a7_file));
                startActivity(intent);

            });
            header.setText(R.string.foreground_title);


            String  foreground_info = getString(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O? R.string.pref_a8_info_title : R.string.pref_a7_info_title);
            boolean isApi_a8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;


            descripton.setText(getString(R.string.first_run_dialog_message1,foreground_info));

            // Only Android 8+ gets the step-by-step wizard; older systems keep the description,
            // the instructions button and an agree button that closes.
            if (isApi_a8) {


                maxStepSize = 5;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && CustomTools.check_permission(this,
                        ACCESS_BACKGROUND_LOCATION)) {
                    maxStepSize = maxStepSize - 1;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    maxStepSize = maxStepSize - 1;
                }


                binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));

                agreeButton.setText(com.lgt.updater.R.string.next);
                manualButton.setText(R.string.back);
                // A restored step past maxStepSize shows the complete label right away.
                if (setupStep > maxStepSize)
                    agreeButton.setText(R.string.complete_button);
                descripton.setText(getString(R.string.first_run_dialog_message2));

                // Back handler: it lowers setupStep by one, hides all step layouts and shows the
                // step for the new number. Steps 4 and 5 can forward to later screens through
                // their own version checks.
                manualButton.setOnClickListener(v -> {
                    setupStep--;
                    binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
                    hideAllSteps();
                    if (setupStep == 1) {
                        setSetup1(isApi_a8);
                    }

                    if (setupStep == 2)
                        setSetup2();

                    if (setupStep == 3)
                        setSetup3();

                    if (setupStep == 4)
                        setSetup4();

                    if (setupStep == 5)
                        setSetup5();

                    if (setupStep > maxStepSize) {
                        finishStep();
                    }
                });
                // Next handler. It refuses to advance only when no action was recorded and the
                // current step is past lastStepAgree: at step 3 with lastStepAgree 2 and no
                // action, a warning is shown and the step stays.
                agreeButton.setOnClickListener(v -> {

                    if (!isAgreeButton &&
                            setupStep > lastStepAgree) {
                        showAlert(getString(R.string.start_settings_warning));
                    } else {

                        setupStep++;
                        // The step counter is only updated while there is a real step; past the
                        // last one the button turns into the complete button.
                        if (setupStep <= maxStepSize)
                            binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
                        if (setupStep > maxStepSize)
                            agreeButton.setText(R.string.complete_button);
                        else {
                            agreeButton.setText(com.lgt.updater.R.string.next);
                            // Each new real step starts with no recorded action, so the user must
                            // act on it before Next passes.
                            isAgreeButton = false;
                        }

                        if (setupStep == 1) {
                            setSetup1(isApi_a8);
                        }

                        if (setupStep == 2)
                            setSetup2();

                        if (setupStep == 3)
                            setSetup3();

                        if (setupStep == 4)
                            setSetup4();

                        if (setupStep == 5)
                            setSetup5();
                    }

                    // Checked outside the else branch, so moving past the last step always ends on
                    // the finish screen, whose handler then closes the activity.
                    if (setupStep > maxStepSize) {
                        finishStep();
                    }
                });

                // Step 1 button. On Android 6+ it asks the system to ignore battery optimization
                // for this package unless that is already granted; when it is already granted, or
                // on older versions, the action is recorded and an already-granted notice is
                // shown. A failed launch sets allSet to false.
                binding.setButton.setOnClickListener(v -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final String packageName = getPackageName();
                        PowerManager pm =
                                (PowerManager) getSystemService(Context.POWER_SERVICE);

                        if (null != pm &&
                                !pm.isIgnoringBatteryOptimizations(packageName)) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));

                            try {
                                setupLauncher.launch(intent);
                            } catch (Exception e) {
                                allSet = false;
                                setAgreeButtonEnabled();
                                showAlert(getString(R.string.no_settings));
                            }
                        } else {
                            setAgreeButtonEnabled();
                            showAlert(getString(R.string.settings_alwayes_granted));
                        }
                    } else {
                        setAgreeButtonEnabled();
                        showAlert(getString(R.string.settings_alwayes_granted));
                    }
                });


                // Shows the step that matches the restored or initial setupStep.
                hideAllSteps();

                if (setupStep == 1) {
                    setSetup1(isApi_a8);
                }

                if (setupStep == 2)
                    setSetup2();

                if (setupStep == 3)
                    setSetup3();

                if (setupStep == 4)
                    setSetup4();

                if (setupStep == 5)
                    setSetup5();

                //открываем справку по настройке работы приложения в фоне
                binding.helpIcon.setVisibility(View.VISIBLE);
                // The help icon opens a help page in an external viewer, picked by version range
                // (Android 8 to 10, or 11 and up) and by whether the UI language is "ru". A launch
                // failure shows an error alert.
                binding.helpIcon.setOnClickListener(v->{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
                        Uri intentData = Commons.getCurrentLocale(this).equals("ru")?
                                Uri.parse("https://site.example/forum/viewtopic.php?f=57&t=929&p=5791#p5791")

                                : Uri.parse("https://help.site.example/doku.php?id=working_in_the_background_on_android_8_9_10");
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                intentData);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try{
                            startActivity(intent);

                        }catch (Exception ex){
                            showAlert(getString(R.string.app_open_error));
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Uri intentData = Commons.getCurrentLocale(this).equals("ru")?
                                Uri.parse("https://site.example/forum/viewtopic.php?f=57&t=929&p=5791#p7527")
                                : Uri.parse("https://help.site.example/doku.php?id=working_in_the_background_on_android_11_12_13");
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                intentData);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try{
                            startActivity(intent);

                        }catch (Exception ex){
                            showAlert(getString(R.string.app_open_error));
                        }
                    }
                });
            }
        }
        if (flag == FLAG_COUNTRY_SCREEN) {
            agreeButton.setText(R.string.ready_button);

        }



        // On the first screen, Android 6 to 9 get a "next" label on the agree button.
        if(flag == FLAG_FIRST_SCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                agreeButton.setText(com.lgt.updater.R.string.next);
            }



        if (langSpinner != null) {

            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> spinner, View view,
                                           int position, long id) {

                    // A change is saved only after the initial setup and only when the position
                    // differs from the current language. With langType 2 (position 1), picking
                    // position 0 saves "1" and recreates the activity so attachBaseContext applies
                    // the new locale.
                    if (isLangSelected)
                        if ((langType > 0 ? langType - 1 : 0) != position)

                        {
                            settings.edit().putString("pref_language", String.valueOf(position + 1)).commit();
                            CustomTools.recreateActivityCompat(FirstRunActivity.this);
                        }

                }

                public void onNothingSelected(AdapterView<?> spinner) {

                }
            });
        }

        // Set up front so that any later finish, including one from the back button, gives the
        // caller RESULT_OK together with the mode that was shown.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("flag", flag);
        setResult(RESULT_OK, returnIntent);

    }

    /**
     * Hides all five step layouts; each setSetupN shows only its own layout afterwards.
     */
    private void hideAllSteps() {
        binding.settingsLayout.setVisibility(View.GONE);
        binding.settings1Layout.setVisibility(View.GONE);
        binding.settings2Layout.setVisibility(View.GONE);
        binding.settings3Layout.setVisibility(View.GONE);
        binding.settings4Layout.setVisibility(View.GONE);
    }

    /**
     * Step 1: shows the battery optimization layout, step counter, description and text with the
     * app name inserted.
     */
    private void setSetup1(boolean isApiA8) {
        binding.settingsLayout.setVisibility(isApiA8 ? View.VISIBLE : View.GONE);
        descripton.setVisibility(View.VISIBLE);
        descripton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        binding.stepTitle.setText(getString(R.string.step_text, setupStep, maxStepSize));
        binding.stepTitle.setVisibility(View.VISIBLE);
        binding.setTitle.setText(R.string.battery_use);
        String res = getString(R.string.battery_use_desc, getString(com.lib.logger.R.string.app_name));
        SpannableString textUse = new SpannableString(res);
        if (res.contains("\n\n")) {
            textUse.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
            textUse.setSpan(new StyleSpan(Typeface.BOLD), res.indexOf("\n\n"), res.lastIndexOf("\n\n"), 0);
        }
        binding.setDesc.setText(textUse);
        // INVISIBLE rather than GONE hides Back on the first step while keeping the button's space
        // in the layout.
        manualButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Fills the language spinner from the language_values array and selects either the saved
     * position or langType - 1; only after that is isLangSelected set, so the listener treats
     * later selections as user choices.
     */
    private void setLangSpinner(Bundle savedInstanceState) {

        if (langSpinner != null) {
            // Create an ArrayAdapter using the string array and the spinner row layout
            langAdapter = new ArrayAdapter<>(this,
                    R.layout.spinner_row, getResources().
                    getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            if (savedInstanceState != null)
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            else
                langSpinner.setSelection(langType - 1);
            isLangSelected = true;
        }
    }


    /**
     * Переопределённый метод при возобновлении.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The step number, the action flag and the last acted step are saved so that onCreate can
        // resume the wizard at the same step after recreation.
        super.onSaveInstanceState(outState);
        if (langSpinner != null)
            outState.putInt("lang", langSpinner.getSelectedItemPosition());
        if (countrySpinner != null)
            outState.putInt("country", countrySpinner.getSelectedItemPosition());
        outState.putInt("step", setupStep);
        outState.putBoolean("agree", isAgreeButton);
        outState.putInt("last_step", lastStepAgree);
    }

    /***
     * Метод заполняет список стран. Если список не пуст и в нём есть сохранённая (или текущая) страна, выбирает её.
     * Иначе, если в списке более 4 стран, позиция выбирается по локали, иначе из списка языков
     * @param countries Лист стран
     */
    private void setCountry(ArrayList<Country> countries) {


        // A stored country code has priority; with none stored, the first country flagged as
        // current is used. This first pass only runs on a non-empty list passed in.
        String local = settings.getString("pref_country", "");
        int currentPoss = -1;
        if (countries != null && countries.size() != 0) {
            Logger.v(Tag, "Country list is not empty." ,false);
            int n = 0;
            for (Country country : countries) {
                if (local.length() != 0) {
                    if (country.getCode().equalsIgnoreCase(local)) {
                        currentPoss = n;
                        break;
                    }
                } else {
                    if (country.isCurrent()) {
                        currentPoss = n;
                        break;
                    }
                }
                n++;
            }
        }
        // A null or empty list is replaced by every ISO country code with its display name in the
        // default locale; setCountry(null) from onCreate always takes this path.
        if (countries == null) {
            Logger.v(Tag, "Country list: list is null. Create new list" ,false);
            countries = new ArrayList<>();
        }
        if (countries.size() == 0) {
            Logger.v(Tag, "Country list: add default countries." ,false);

            for (final String iso : Locale.getISOCountries()) {
                final String country_name = new Locale("", iso).getDisplayCountry();
                countries.add(new Country(iso, country_name, null, null));
            }
        }


        // With no stored country, the system locale's country is used, lowercased: a "DE" locale
        // gives "de", which matches the code "DE" because the comparison ignores case.
        if (local.length() == 0)
            local = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry().toLowerCase();

        Logger.v(Tag, "Locale: " + local ,false);


        // Without a match so far, lists with more than 4 entries are searched by code, and the
        // last match wins; lists of 4 or fewer take the position from langType. A failed search
        // falls back to position 0.
        if (currentPoss == -1) {
            if (countries.size() > 4) {
                int n = 0;
                for (Country country : countries) {
                    if (country.getCode().equalsIgnoreCase(local))
                        currentPoss = n;
                    n++;
                }
            } else {
                currentPoss = (langType > 0 ? langType - 1 : 0);
            }
            if (currentPoss == -1) currentPoss = 0;
        }

        Logger.v(Tag, "Country list: set position to " + currentPoss ,false);

        CountryAdapter adapter = new CountryAdapter(getApplicationContext(),
                R.layout.spinner_row, countries);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(currentPoss);

    }





    /**
     * Spinner adapter that shows each country's name in both the closed view and the drop-down
     * list. The row layout must have a TextView as its root, because the view is cast directly.
     */
    public static class CountryAdapter extends ArrayAdapter<Country> {
        private final List<Country> objects;
        private final Context context;
        private final int resId;

        public CountryAdapter(Context context, int resId, List<Country> objects) {
            super(context, resId, objects);
            this.objects = objects;
            this.context = context;
            this.resId = resId;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled view is reused when the spinner provides one; otherwise a new row is
            // inflated from resId.
            if (null == convertView)
                convertView = View.inflate(context, resId, null);
            TextView textView = (TextView) convertView;
            if (textView != null) {
                textView.setText(objects.get(position).getCountry());
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            if (null == convertView)
                convertView = View.inflate(context, resId, null);


            TextView textView = (TextView) convertView;
            if (textView != null) {
                textView.setText(objects.get(position).getCountry());
            }

            return convertView;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // After a restore, the hints of the language and country input fields are set again from
        // the current locale's strings.
        TextInputLayout langTextLayout = findViewById(R.id.lang_text_layout);
        TextInputLayout countryTextLayout = findViewById(R.id.country_text_layout);
        langTextLayout.setHint(getString(R.string.lang_title));
        countryTextLayout.setHint(getString(R.string.country_title));
    }

    @Override
    public void onBackPressed() {
        // Country mode asks for confirmation: Apply saves language and country and closes, Edit
        // leaves the dialog and the screen open, Quit records select_country_dialog and closes
        // without saving the selections.
        if (flag == FLAG_COUNTRY_SCREEN) {

            String finalLang = "";
            // Labels used in the message when a spinner or its selection is missing.
            String finalCountry = "Russia";

            if (langSpinner != null)
                if (langSpinner.getSelectedItem() != null)
                    finalLang = (String) langSpinner.getSelectedItem();

            if (countrySpinner != null)
                if (countrySpinner.getSelectedItem() != null)
                    finalCountry = ((Country) countrySpinner.getSelectedItem()).getCountry();

            // Language is stored one-based, as in the agree handler; without a spinner the current
            // langType is kept.
            String lang = String.valueOf(langSpinner != null ? (langSpinner.getSelectedItemPosition() + 1) : langType);

            String country = countrySpinner != null && countrySpinner.getAdapter() != null
                    ? ((Country) countrySpinner.getAdapter().
                    getItem(countrySpinner.getSelectedItemPosition())).getCode()
                    : "ru";

            new AlertDialog.Builder(this)
                    .setTitle(com.lgt.updater.R.string.warning_title)
                    .setMessage(getString(R.string.setcountry_message, finalLang, finalCountry))
                    .setPositiveButton(com.lgt.sheduler.R.string.apply, (dialog, which) -> {
                        SharedPreferences.Editor editor = settings.edit();
                        if (!lang.isEmpty())
                            editor.putString("pref_language", lang);
                        else
                            editor.putString("pref_language", String.valueOf(langType));
                        if (!country.isEmpty())
                            editor.putString("pref_country", country);
                        // apply() writes asynchronously, unlike the commit() calls elsewhere, so
                        // finish runs without waiting for the disk write.
                        editor.apply();
                        finish();
                    })
                    .setNegativeButton(R.string.edit_button, null)
                    .setNeutralButton(R.string.quit_button, (dialog, which) -> {
                        settings.edit().putBoolean("select_country_dialog", true).commit();
                        finish();
                    })
                    .show();
        } else if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack())
            webView.goBack();
        else if (flag == FLAG_SETTINGS_SCREEN) {
            // The settings mode swallows back until the last step is reached: with maxStepSize 5,
            // back is ignored on steps 1 to 4 and works on step 5 and on the finish screen. In the
            // other modes without WebView history back does nothing.
            if (setupStep < maxStepSize)
                return;
            else
                super.onBackPressed();
        }

    }

    /***
     * Обрабатываем результат запроса идентификатора устройства: сохраняем его в настройках и закрываем окно.
     * @param requestCode Код запроса
     * @param resultCode Код возврата
     * @param data Возвращаемые данные
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMEI_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                String imei;
                // Only on Android 6 to 9: the device IMEI is used when READ_PHONE_STATE is
                // granted, ANDROID_ID otherwise, and it is stored only when not null and not
                // empty. The activity closes for this request code on any version.
                if (CustomTools.check_permission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE)) {
                    imei = Commons.getImei(FirstRunActivity.this);
                } else
                    imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                if (imei != null && !imei.equals(""))
                    settings.edit().putString("pref_imei", imei).commit();
            }

            finish();
        }

    }

    /**
     * Starts this activity through the given launcher after 100 ms. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the main
     * thread.
     */
    public static void launch(Context activity, int flag, ActivityResultLauncher<Intent> launcher) {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            final Intent intent = new Intent(activity, FirstRunActivity.class);
            intent.putExtra("flag", flag);
            launcher.launch(intent);
        }, 100);
    }

    /**
     * Same 100 ms delayed start, using the older result API with fade-in and fade-out animations;
     * the result returns to the activity's onActivityResult with requestCode.
     */
    public static void startForResult(Activity activity, int flag, int requestCode) {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            final Intent intent = new Intent(activity, FirstRunActivity.class);
            intent.putExtra("flag", flag);
            ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out);

            // Request the activity be started, using the custom animation
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        }, 100);
    }

    /**
     * Fragment variant: the context is read from the fragment when the delayed runnable runs, and
     * the result goes to the fragment's onActivityResult.
     */
    public static void startForResult(Fragment fragment, int flag, int requestCode) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                final Intent intent = new Intent(fragment.getContext(), FirstRunActivity.class);
                intent.putExtra("flag", flag);
                Bundle bundle = ActivityOptions
                        .makeCustomAnimation(fragment.getContext(),
                                android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                fragment.startActivityForResult(intent, requestCode, bundle);
            }
        }, 100);
    }


}
