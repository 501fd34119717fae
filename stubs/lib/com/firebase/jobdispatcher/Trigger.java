// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadHelper; only what it uses.
package com.firebase.jobdispatcher;

public final class Trigger {

    /** Start as soon as the constraints are met. */
    public static final JobTrigger NOW = new JobTrigger.Now();

    private Trigger() {
    }

    /**
     * Start between windowStart and windowEnd seconds from now. This stand-in starts the job at
     * windowStart (once the constraints are met).
     */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window: " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger.Window(windowStart, windowEnd);
    }
}
