/*
 * Scheduled job that logs the run and starts Service_CheckUpdate, so the check itself runs in that
 * service.
 */
package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.app.realtimetracker.Service_CheckUpdate;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/** Job mode: starts the update check service, as Alarm_CheckUpdate does in alarm mode. */
public class JobCheckUpdater extends JobService {
    private static final String Tag = "RTT_JobCheckUpdater";

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(Tag, "check update", true);
        CustomTools.start_service(this, new Intent(this, Service_CheckUpdate.class), 1);
        // false: nothing is left running in the job, so jobFinished is not needed, and onStopJob's
        // false asks for no retry.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
