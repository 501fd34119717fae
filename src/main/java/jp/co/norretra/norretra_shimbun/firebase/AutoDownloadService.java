package jp.co.norretra.norretra_shimbun.firebase;

import jobs.JobServiceBase;

/**
 * Target service of every download and retry job that AutoDownloadHelper schedules.
 */
public class AutoDownloadService extends JobServiceBase {
}
