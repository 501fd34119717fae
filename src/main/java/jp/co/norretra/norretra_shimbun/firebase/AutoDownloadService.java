package jp.co.norretra.norretra_shimbun.firebase;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import app.device.FileUtil;

/**
 * Target service of every download and retry job that AutoDownloadHelper schedules.
 * <ul>
 * <li>{@code fileURL} + {@code filePath}: downloads one page file to that path;</li>
 * <li>{@code isRetry}: runs the stored download queue again (AutoDownloadHelper.processQueue).</li>
 * </ul>
 * The work runs on its own thread and ends with jobFinished(job, false): a file that failed is
 * found again by the MD5 check of the next queue run (the retry job), which schedules it anew.
 */
public class AutoDownloadService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        final Bundle extras = job.getExtras();
        if (extras == null) {
            return false;
        }
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (extras.getBoolean("isRetry", false)) {
                        AutoDownloadHelper.processQueue(context);
                    } else {
                        String fileURL = extras.getString("fileURL");
                        String filePath = extras.getString("filePath");
                        if (fileURL != null && filePath != null) {
                            FileUtil.downloadFile(context, fileURL, filePath, AutoDownloadHelper.USER_AGENT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    jobFinished(job, false);
                }
            }
        }, "auto-download " + job.getTag()).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
