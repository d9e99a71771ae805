// Stand-in for firebase-jobdispatcher's JobService (the library is not served): the service that
// GooglePlayDriver starts for a job; it runs onStartJob and stops unless the job says work goes on.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = new Job.Builder().setService(getClass()).setTag(intent.getStringExtra(EXTRA_TAG)).build();
        // Unlike the library, nothing here ever calls onStopJob, and there is no jobFinished to
        // end a job that returned true.
        if (!onStartJob(job))
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
