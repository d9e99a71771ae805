// Stand-in for firebase-jobdispatcher's JobParameters (the library is not served).
package com.firebase.jobdispatcher;

public interface JobParameters {

    /**
     * Only these two here; the library's JobParameters also gives extras, trigger and constraints.
     */
    String getService();

    String getTag();
}
