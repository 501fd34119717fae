package app.viewer2;

import app.ad.log.AdLogUploader;

public class ShowPageTask implements Runnable
	{
		public final ReaderActivity activity;
		public ShowPageTask(ReaderActivity activity){
			super();
			this.activity=activity;
		}

		@Override
		public void run(){
			// Sends the activity's pending ad logs using the application context.
			AdLogUploader.uploadLogs(activity.appContext,activity.pendingAdLogs);
		}
	};
