package com.zenvonia.p2pComm.GCM;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Job started by the messaging service; it only logs and finishes at once.
 */
public class ESNMsgJobService extends JobService {

    private static final String TAG = "ESNMsgJobService";


    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Log.d(TAG, "Performing long running task in scheduled job");

        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false; // Answers the question: "Should this job be retried?"
    }

}
