// Stand-in for firebase-jobdispatcher's GooglePlayDriver (the library is not served). Google Play
// services can't be had: a job runs at once, by starting its JobService with the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public final class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE)
                .setClassName(context, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag());
        if (context.startService(intent) == null)
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
