package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** The site events settings screen. */
public class Activity_Settings_SiteEvents extends AppCompatActivity {
}
