package com.app.rtt.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/** Job mode: sends the app the broadcast named in the job's "intent" extra, as an alarm would. */
public class JobSendBroadcast extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        String action = params.getExtras().getString("intent");
        if (action != null) {
            // setPackage limits the broadcast to this app. A job without an "intent" extra sends
            // nothing.
            sendBroadcast(new Intent(action).setPackage(getPackageName()));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
