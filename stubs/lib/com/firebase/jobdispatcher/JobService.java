// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadService; only what it uses.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class of a job's service. The {@link Driver} creates one instance per job, attaches the
 * application context, calls onCreate and then {@link #onStartJob} on one of its background
 * threads. The job ends when onStartJob returns false, or, if it returned true, when the service
 * calls {@link #jobFinished}; onDestroy follows. The subclass must be declared as a service in
 * the manifest.
 */
public abstract class JobService extends Service {

    private static final String TAG = "JobDispatcher";

    private Driver driver;
    private final AtomicBoolean finished = new AtomicBoolean();

    /**
     * @return true if the work goes on asynchronously and {@link #jobFinished} will be called,
     *         false if the job is already done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * For a job stopped before it finished. This stand-in never stops a running job, so it never
     * calls this.
     *
     * @return true to run the job again later.
     */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Reports the end of a job whose onStartJob returned true. With needsReschedule the job runs
     * again after {@value Driver#RESCHEDULE_SECONDS} s.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (finished.getAndSet(true)) {
            return;
        }
        try {
            onDestroy();
        } finally {
            if (needsReschedule && driver != null && job instanceof Job) {
                driver.reschedule((Job) job);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void run(Context context, Job job, Driver driver) {
        this.driver = driver;
        attachBaseContext(context);
        boolean moreWork;
        try {
            onCreate();
            moreWork = onStartJob(job);
        } catch (RuntimeException e) {
            Log.e(TAG, "Job " + job.getTag() + " failed", e);
            moreWork = false;
        }
        if (!moreWork) {
            jobFinished(job, false);
        }
    }
}
