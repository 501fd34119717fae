// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadHelper; only what it uses.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Bundle;

/**
 * A built, validated job. Jobs live in memory only (lifetime "until next boot"): they are lost
 * when the process ends.
 */
public final class Job implements JobParameters {

    private final String service;
    private final String tag;
    private final Bundle extras;
    private final int[] constraints;
    private final JobTrigger trigger;
    private final boolean replaceCurrent;

    /** Application context of the Driver that scheduled it (set by Driver.schedule). */
    Context scheduledBy;

    private Job(Builder b) {
        service = b.serviceClassName;
        tag = b.tag;
        extras = b.extras != null ? new Bundle(b.extras) : new Bundle();
        constraints = b.constraints != null ? b.constraints.clone() : new int[0];
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    int[] getConstraints() {
        return constraints;
    }

    JobTrigger getTrigger() {
        return trigger;
    }

    boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public static final class Builder {

        /** Class name of the JobService subclass that runs the job. */
        public String serviceClassName;
        public Bundle extras;
        /** Identifies the job; see replaceCurrent. */
        public String tag;
        /** 1: only on an unmetered network; 2: on any network. */
        public int[] constraints;
        public JobTrigger trigger;
        /** Only 1 (until next boot) exists here: jobs are kept in memory. */
        public int lifetime;
        /** Must be false: recurring jobs are not supported. */
        public boolean recurring;
        /** false: a job with the same tag that is still waiting to start is kept, this one dropped. */
        public boolean replaceCurrent;

        private final ValidationEnforcer validator;

        public Builder(ValidationEnforcer validator) {
            this.validator = validator;
        }

        /** Throws IllegalArgumentException when the job is not valid. */
        public Job build() {
            validator.ensureValid(this);
            return new Job(this);
        }
    }
}
