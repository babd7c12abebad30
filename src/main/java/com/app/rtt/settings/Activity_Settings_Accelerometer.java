package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** The accelerometer settings screen. */
public class Activity_Settings_Accelerometer extends AppCompatActivity {
}
