/*
 * Runnable that passes the viewer activity's appContext and config to AdLogUploader.uploadLogs
 * each time it runs, on whichever thread executes it.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import app.ad.log.AdLogUploader;

public class AdLogUploadTask implements Runnable
	{
		public final ImageViewerAct activity;
		public AdLogUploadTask(ImageViewerAct activity){
			super();
			this.activity=activity;
		}

		@Override
		public void run(){
			AdLogUploader.uploadLogs(activity.appContext,activity.config);
		}
	};
