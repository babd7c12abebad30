/*
 * Scheduled job that runs Alarm_Switch_Checker.endSwitch with its own tag and reports itself done
 * at once; neither method asks the scheduler to run it again.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.app.realtimetracker.Alarm_Switch_Checker;

/** Job-mode twin of Alarm_Switch_Checker: ends the power-triggered mode switch. */
public class JobSwitchChecker extends JobService {
    private static final String Tag = "RTT_JobSwitchChecker";

    @Override
    public boolean onStartJob(JobParameters params) {
        Alarm_Switch_Checker.endSwitch(this, Tag);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
