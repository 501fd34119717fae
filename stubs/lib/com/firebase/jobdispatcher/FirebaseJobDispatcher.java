// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadHelper and AutoDownloadService; only what
// they use.
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Entry point: {@code schedule(job)} hands the job to the driver, which runs it in this process
 * (see {@link Driver}).
 */
public class FirebaseJobDispatcher {

    public final Driver driver;

    public FirebaseJobDispatcher(Context context) {
        this.driver = new Driver(context);
    }

    /**
     * @return 0 when the job was accepted (or left out because an equal pending job exists), 1
     *         when it cannot run (service class not declared in the manifest).
     */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
