package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import app.device.FileUtil;

import java.io.File;

public class ScrapSaveTask implements Runnable {
	
	public final ImageViewerAct viewer;
	public final ImageViewerAct.ScrapDialog callback;
	
	/**
	 * Downloads errorInfo.target into scrap_data/, picking a free file name first.
	 */
	public void run() {
		String savePrefix = FileUtil.getStoragePath(viewer.getApplicationContext(), viewer.config.useExternalStorage)
				+ viewer.config.contentsDir + "scrap_data/" + viewer.errorInfo.target.fileName;
		String downloadUrl = viewer.errorInfo.target.url;
		File tmpFile = new File(savePrefix);
		int dotNumber = viewer.errorInfo.target.fileName.lastIndexOf(".");
		int sufNumber = 1;
		String savePostfix;
		String saveBase;
		if(dotNumber != -1) {
			savePostfix = "." + viewer.errorInfo.target.fileName.substring(dotNumber + 1);
			saveBase = savePrefix.substring(0, savePrefix.length() - savePostfix.length());
		} else {
			savePostfix = ".abe";
			saveBase = savePrefix;
		}
		// 同名ファイルがあれば連番を付ける
		if(tmpFile.exists()) {
			while(tmpFile.exists()) {
				sufNumber++;
				tmpFile = new File(saveBase + "_" + sufNumber + savePostfix);
			}
			savePrefix = saveBase + "_" + sufNumber + savePostfix;
		}
		try {
			FileUtil.downloadFile(viewer.getApplicationContext(), downloadUrl, savePrefix, viewer.config.appName);
			// The callback is cast to ScrapDialog, so any other Marker implementation fails here.
			if(callback != null) {
				((ImageViewerAct.ScrapDialog) callback).onScrapSaved(savePrefix);
			}
		} catch(Exception e) {
			e.printStackTrace();
			// A partly written file is removed, and the error dialog is shown on the handler
			// thread.
			if(tmpFile.exists()) {
				tmpFile.delete();
			}
			if(callback != null) {
				ImageViewerAct.ScrapDialog dialog = (ImageViewerAct.ScrapDialog) callback;
				dialog.viewer.handler.post(new ScrapErrorNotifier(dialog));
			}
		}
	}
	
	public ScrapSaveTask(ImageViewerAct viewer, ImageViewerAct.ScrapDialog callback) {
		this.viewer = viewer;
		this.callback = callback;
	}
}
