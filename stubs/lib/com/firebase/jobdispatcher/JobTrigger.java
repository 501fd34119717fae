// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadHelper; only what it uses.
package com.firebase.jobdispatcher;

/**
 * When a job may start: now, or within a window of seconds after it was scheduled.
 */
public abstract class JobTrigger {

    /** Seconds after scheduling before the job may start. */
    abstract int windowStartSeconds();

    static final class Now extends JobTrigger {
        @Override
        int windowStartSeconds() {
            return 0;
        }
    }

    static final class Window extends JobTrigger {
        final int windowStart;
        final int windowEnd;

        Window(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        @Override
        int windowStartSeconds() {
            return windowStart;
        }
    }
}
