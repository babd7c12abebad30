package com.lgt.sheduler;

import androidx.appcompat.app.AppCompatActivity;

/** The schedules screen: the shedulers and times tables and their alarms. */
public class Activity_Shedulers extends AppCompatActivity {
}
