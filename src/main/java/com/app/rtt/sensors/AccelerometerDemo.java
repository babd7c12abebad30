/*
 * Screen that lets the user tune the accelerometer shake threshold while watching live readings.
 * It puts the shared AccelerometerManager into test mode with a 10 ms interval and registers
 * itself as the listener. Every compared sample therefore arrives in onAccelerationChanged, and
 * every shake over the threshold turns the panel red in onShake. The seek bar maps steps of 0.1 to
 * the threshold and pushes each change to the manager at once. Listening stops in onPause and is
 * registered again in onResume. On close, a wearable saves the value and sends it to the phone,
 * while other devices return it to the caller as a result; either way the background accelerometer
 * service is started if the caller had it running.
 */
package com.app.rtt.sensors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.StartJobService;
import com.app.realtimetracker.Wear;
import com.app.rtt.wear.WearViewModel;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lgt.updater.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AccelerometerDemo extends AppCompatActivity implements AccelerometerListener, SeekBar.OnSeekBarChangeListener {

    private static final String Tag = "RTT_AccelerometerDemo";
    private TextView sense_value;
    private SharedPreferences settings;
    private Toolbar toolbar;
    /**
     * Set in onCreate so that the onResume which follows immediately skips registering again,
     * because onCreate has already done it.
     */
    private		boolean is_oncreate = false;
    private final boolean first_time = true;
    /**
     * Read from the is_serv_start intent extra. When true, closing this screen starts the
     * accelerometer service again.
     */
    private boolean is_serv_start = false;

    /**
     * Mirrors the manager's shake threshold. The last_force fields hold the previous reading for
     * the difference shown on screen.
     */
    private float	threshold	= 1.0f;
    private float last_force_x      = 0;
    private float last_force_y      = 0;
    private float last_force_z      = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before it is attached.
        // SplitCompat.installActivity makes resources from on-demand feature modules available to
        // this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Commons.initLocale(this);
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        Commons.initLocale(this);
        setContentView(Wear.getAccelDemoLayout());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        Logger.i(Tag, "onCreate", false);
        is_oncreate = true;

        // With no extras the bundle is null, and getBoolean then throws NullPointerException. That
        // exception is caught, so is_serv_start stays false.
        Bundle bundle = null;
        try{
            bundle = getIntent().getExtras();
        } catch (NullPointerException e){
        }

        try {
            is_serv_start = bundle.getBoolean("is_serv_start");
        } catch(NullPointerException e){ // Not called from RTT Service
        }

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (AccelerometerManager.isSupported(this)) {
            Logger.i(Tag, "Accelerometer Supported", false);
            try {
                // The preference is stored as a string, and a value that fails to parse falls back
                // to 1.0. Float.valueOf accepts the trailing f, so the default "1.0f" parses to
                // 1.0.
                threshold = Float.valueOf (settings.getString("pref_acc_sense", "1.0f"));
            } catch (NumberFormatException e){
                Logger.e(Tag, "" , e, false);
                threshold = 1.0f;
            }
            AccelerometerManager.configure_threshold(threshold);

            // work interval between motion cycles
            AccelerometerManager.configure_interval(10);
            // In test mode the manager calls onAccelerationChanged on every compared sample, and
            // these calls drive the live readout.
            AccelerometerManager.configure_test_mode(true);
            //Start listening if not already...
            if (!AccelerometerManager.isListening()) {
                AccelerometerManager.startListening(this);
            }
        }

        sense_value = findViewById(com.app.realtimetracker.R.id.sense_value);
        // The label shows the stored string as it is, for example "1.0f" when nothing has been
        // saved, until the seek bar moves.
        sense_value.setText(settings.getString("pref_acc_sense", "1.0f"));

        SeekBar seekBar = findViewById(com.app.realtimetracker.R.id.sense_seekbar);
        // one seek bar step is 0.1 of threshold
        seekBar.setProgress(Math.round(threshold*10));
        seekBar.setOnSeekBarChangeListener(this);

        TextView closeButton = findViewById(com.app.realtimetracker.R.id.acc_close_test);
        closeButton.setOnClickListener(view -> {
            // On a wearable the value is saved here and sent to the phone. Otherwise the caller
            // receives result code 10010 with the new_sense and is_serv_start extras.
            if(Commons.isWearable(AccelerometerDemo.this)){
                String new_sense = sense_value.getText().toString();
                // commit writes synchronously, so the value is stored before the service is
                // started below.
                settings.edit().putString("pref_acc_sense", new_sense).commit();
                if (is_serv_start) {
                    // Job mode starts the service through StartJobService instead of starting
                    // AccelerometerService directly.
                    if (!App_Application.getInstance().getRttConfig().getStableSettings().isJobMode()) {
                        CustomTools.start_service(getApplicationContext(), new Intent(getApplicationContext(), AccelerometerService.class), 1);
                    }
                    else {
                        CustomTools.start_service(getApplicationContext(), "AccelerometerService", null, StartJobService.class, 1);
                    }
                }
                WearViewModel.WearMesssage accel = new WearViewModel.WearMesssage("acc_install", sense_value.getText().toString());
                Commons.sendPhoneMesasage(getApplicationContext(), accel, Tag);
            }
            else{
                Intent intent = new Intent();
                intent.putExtra("new_sense", sense_value.getText().toString());
                intent.putExtra("is_serv_start", is_serv_start);
                setResult(10010, intent);
            }
            finish();
        });
    }

    @Override
    public void onAccelerationChanged(float x, float y, float z) {
        Logger.i(Tag, "onAccelerationChanged", false);
        TextView toptext = findViewById(com.app.realtimetracker.R.id.force_x);
        toptext.setText("x : " + x);
        toptext = findViewById(com.app.realtimetracker.R.id.force_y);
        toptext.setText("y : " + y);
        toptext	= findViewById(com.app.realtimetracker.R.id.force_z);
        toptext.setText("z : " + z);

        // Difference of the axis sums from the previous reading, the same formula the manager uses
        // as force. For example, previous (0, 0, 9.8) and current (0.5, 0, 9.8) give 0.5.
        float value = Math.abs(x+y+z - last_force_x - last_force_y - last_force_z);
        TextView textview_force_summ = findViewById(com.app.realtimetracker.R.id.textview_force_summ);
        // RoundingMode.UP rounds away from zero, so a value of 0.41 is shown as 0.5.
        textview_force_summ.setText(String.valueOf(new BigDecimal(value).setScale(1, RoundingMode.UP)));
        // When the difference is below the threshold the panel returns to black; onShake sets it
        // red.
        if(Float.compare(value, threshold) < 0) {
            RelativeLayout relative_layout = findViewById(com.app.realtimetracker.R.id.xyz_layout);
            relative_layout.setBackgroundColor(Color.BLACK);
        }

        // Kept for the next difference. The first call compares against zeros, so the first value
        // shown is the full sum of the axes.
        last_force_x = x;
        last_force_y = y;
        last_force_z = z;
    }

    @Override
    public void onUpdateAcceleration(double force) {
    }

    @Override
    public void onShake(double force) {
        Logger.i(Tag, "onShake", false);
        RelativeLayout relative_layout = findViewById(com.app.realtimetracker.R.id.xyz_layout);
        relative_layout.setBackgroundColor(Color.RED);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 15 gives 1.5; rounding to the nearest tenth absorbs float error such as 1.5000001.
        BigDecimal value = new BigDecimal(progress*0.1f).setScale(1, RoundingMode.HALF_UP);
        // The manager uses the new threshold from its next compared sample.
        threshold = value.floatValue();
        sense_value.setText(String.valueOf(threshold));
        AccelerometerManager.configure_threshold(threshold);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag, "onResume", false);

        // onPause unregistered the listener, so it is registered again here using the threshold
        // this screen currently holds. The first resume after onCreate only clears the flag.
        if (!is_oncreate) {
            // Load last values.
            settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (AccelerometerManager.isSupported(this)) {
                Logger.i(Tag, "Accelerometer Supported", false);
                AccelerometerManager.configure_threshold(threshold);
                // work interval between motion cycles
                AccelerometerManager.configure_interval(10);
                AccelerometerManager.configure_test_mode(true);

                //Start listening if not already...
                if (!AccelerometerManager.isListening()) {
                    AccelerometerManager.startListening(this);
                }
            }
        } else {
            is_oncreate = false;
        }
        toolbar.setTitle(getString(com.app.realtimetracker.R.string.pref_acc_sense_text));
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(Tag, "onPause", false);
        // Listening stops whenever the screen is not in front.
        if (AccelerometerManager.isListening()) {
            AccelerometerManager.stopListening();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.v(Tag, "onKeyDown", false);

        // Back turns off test mode so the manager stops reporting every sample. It then starts the
        // service if the caller had it running, and reports RESULT_CANCELED with no new_sense
        // extra.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // exit
            AccelerometerManager.configure_test_mode(false);

            if (is_serv_start) {
                // In alarm mode the service is started directly; otherwise it is started through
                // StartJobService.
                if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()){
                    CustomTools.start_service(this, new Intent(this, AccelerometerService.class), 1);
                }
                else{
                    CustomTools.start_service(this, "AccelerometerService", null, StartJobService.class, 1);
                }

            }
            setResult(Activity.RESULT_CANCELED, new Intent());
        }
        Logger.v(Tag, "return super.onKeyDown(keyCode, event)", false);
        return super.onKeyDown(keyCode, event);
    }
}
