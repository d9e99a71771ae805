// Stand-in for firebase-jobdispatcher's Driver (the library is not served): what runs scheduled jobs.
package com.firebase.jobdispatcher;

public interface Driver {

    /**
     * Only schedule here; the library's Driver also cancels jobs and reports whether it is
     * available.
     */
    int schedule(Job job);
}
