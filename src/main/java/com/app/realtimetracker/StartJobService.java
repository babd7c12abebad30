/*
 * Turns a scheduled job back into a service start. It reads the "service" extra, resolves it to a
 * class by trying three package prefixes in order, and starts that class with the job extras
 * copied into the intent. The job does no work of its own, so it reports itself finished at once.
 */
package com.app.realtimetracker;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/** Job mode: starts the service named in the job's "service" extra, as alarm mode does directly. */
public class StartJobService extends JobService {
    private static final String Tag = "RTT_StartJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        String name = params.getExtras().getString("service", "");
        Class<?> serviceClass = null;
        // The first prefix under which the class exists wins, e.g. "Service_OneTimeGps" resolves
        // to com.app.realtimetracker.Service_OneTimeGps.
        for (String pkg : new String[]{"com.app.realtimetracker.", "com.app.rtt.sensors.", "com.app.rtt.gcm."}) {
            try {
                serviceClass = Class.forName(pkg + name);
                break;
            } catch (ClassNotFoundException e) {
                // looked up in the next package
            }
        }
        Logger.i(Tag, "Start service by job: " + name, true);
        // An empty or unknown name matches no class, so nothing is started and only the log line
        // remains.
        if (serviceClass != null) {
            // The job's PersistableBundle is copied into a plain Bundle, so the started service
            // receives the same extras, including "service".
            CustomTools.start_service(this, new Intent(this, serviceClass).putExtras(new Bundle(params.getExtras())), 1);
        }
        // False tells the scheduler the work is done and the job needs no rescheduling.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
