// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadHelper and AutoDownloadService; only what
// they use.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs in this process instead of handing them to a system scheduler:
 * <ul>
 * <li>the job waits for its trigger (NOW, or the start of its execution window);</li>
 * <li>then until its network constraint holds (checked with ConnectivityManager every
 * {@value #CONSTRAINT_RECHECK_SECONDS} s): 1 = connected and not metered, 2 = connected;</li>
 * <li>then a new instance of its JobService is created on the application context and
 * {@code onStartJob} is called on a background thread of this driver.</li>
 * </ul>
 * A job is "pending" from schedule until it starts. With replaceCurrent false, a job whose tag
 * is already pending is dropped; with true it takes the pending one's place. Jobs are kept in
 * memory only, so they end with the process (lifetime "until next boot"); a pending job of an
 * earlier Application instance (e.g. a previous Robolectric test) never blocks a new one.
 */
public class Driver {

    static final int ON_UNMETERED_NETWORK = 1;
    static final int ON_ANY_NETWORK = 2;
    static final int CONSTRAINT_RECHECK_SECONDS = 30;
    /** Delay before a job that asked for rescheduling (jobFinished(job, true)) runs again. */
    static final int RESCHEDULE_SECONDS = 30;

    private static final String TAG = "JobDispatcher";

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "job-dispatcher");
        t.setDaemon(true);
        return t;
    });

    /** Jobs scheduled but not started, by tag. */
    private static final Map<String, Job> PENDING = new HashMap<>();

    final Context context;

    public Driver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    int schedule(Job job) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, job.getService()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Job service not declared in the manifest: " + job.getService());
            return 1;
        }
        job.scheduledBy = context;
        synchronized (PENDING) {
            Job current = PENDING.get(job.getTag());
            if (current != null && current.scheduledBy == context && !job.shouldReplaceCurrent()) {
                return 0;
            }
            PENDING.put(job.getTag(), job);
        }
        EXECUTOR.schedule(() -> runWhenReady(job), job.getTrigger().windowStartSeconds(), TimeUnit.SECONDS);
        return 0;
    }

    /** Called by JobService.jobFinished(job, true). */
    void reschedule(Job job) {
        synchronized (PENDING) {
            Job current = PENDING.get(job.getTag());
            if (current != null && current.scheduledBy == context) {
                return;
            }
            PENDING.put(job.getTag(), job);
        }
        EXECUTOR.schedule(() -> runWhenReady(job), RESCHEDULE_SECONDS, TimeUnit.SECONDS);
    }

    private void runWhenReady(Job job) {
        synchronized (PENDING) {
            if (PENDING.get(job.getTag()) != job) {
                return; // replaced by a newer job with the same tag
            }
        }
        if (!constraintsMet(job)) {
            EXECUTOR.schedule(() -> runWhenReady(job), CONSTRAINT_RECHECK_SECONDS, TimeUnit.SECONDS);
            return;
        }
        synchronized (PENDING) {
            if (PENDING.get(job.getTag()) != job) {
                return;
            }
            PENDING.remove(job.getTag());
        }
        JobService service;
        try {
            service = (JobService) Class.forName(job.getService(), true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "Cannot create job service " + job.getService(), e);
            return;
        }
        service.run(context, job, this);
    }

    private boolean constraintsMet(Job job) {
        boolean anyNetwork = false;
        boolean unmetered = false;
        for (int c : job.getConstraints()) {
            if (c == ON_UNMETERED_NETWORK) {
                unmetered = true;
            } else if (c == ON_ANY_NETWORK) {
                anyNetwork = true;
            }
        }
        if (!anyNetwork && !unmetered) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !unmetered || !cm.isActiveNetworkMetered();
    }
}
