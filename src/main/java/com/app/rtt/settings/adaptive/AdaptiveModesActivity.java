package com.app.rtt.settings.adaptive;

import androidx.appcompat.app.AppCompatActivity;

/** The list of adaptive track modes: add, edit and delete. */
public class AdaptiveModesActivity extends AppCompatActivity {
}
