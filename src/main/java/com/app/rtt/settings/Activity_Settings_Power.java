package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** The power connected/disconnected actions settings screen. */
public class Activity_Settings_Power extends AppCompatActivity {
}
