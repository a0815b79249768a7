/*
 * Runs as a scheduled job that only logs. Both callbacks return false, so the dispatcher treats
 * the work as finished and does not reschedule it when stopped.
 */
package com.tortarix.ipcam.android.notifications.gcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i("aaaa","Performing long running task in scheduled job");
        return false; //false if task complete
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
