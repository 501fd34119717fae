// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadHelper; only what it uses.
package com.firebase.jobdispatcher;

/**
 * Checks a job before it is built (used by {@link Job.Builder#build()}).
 */
public class ValidationEnforcer {

    final Driver driver;

    public ValidationEnforcer(Driver driver) {
        this.driver = driver;
    }

    /** Throws IllegalArgumentException for a job this stand-in cannot run. */
    void ensureValid(Job.Builder b) {
        if (b.serviceClassName == null || b.serviceClassName.isEmpty()) {
            throw new IllegalArgumentException("Job has no service");
        }
        if (b.tag == null || b.tag.isEmpty() || b.tag.length() > 100) {
            throw new IllegalArgumentException("Job tag must be 1 to 100 characters: " + b.tag);
        }
        if (b.trigger == null) {
            throw new IllegalArgumentException("Job has no trigger");
        }
        if (b.recurring) {
            throw new IllegalArgumentException("Recurring jobs are not supported by this stand-in");
        }
    }
}
