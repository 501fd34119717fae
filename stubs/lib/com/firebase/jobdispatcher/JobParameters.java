// Stands in for firebase-jobdispatcher (com.firebase:firebase-jobdispatcher), which no registry
// serves here. Written from the callers in AutoDownloadService; only what it uses.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a {@link JobService} is told about the job it runs.
 */
public interface JobParameters {

    String getService();

    String getTag();

    Bundle getExtras();
}
