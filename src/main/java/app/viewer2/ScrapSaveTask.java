/*
 * Downloads the file named by viewer.scrapRequest.target into the scrap_data folder under a name
 * that clashes with no existing file. It then reports the saved path to the callback or, on
 * failure, posts a ScrapErrorNotifier to the viewer's handler. viewer.scrapRequest must be set
 * before run is called.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import app.device.FileUtil;

import java.io.File;

public class ScrapSaveTask implements Runnable {
	
	public final ImageViewerAct viewer;
	public final ImageViewerAct.ScrapSaveCallback callback;
	
	/**
	 * Downloads scrapRequest.target into scrap_data/, picking a free file name first.
	 */
	public void run() {
		String savePrefix = FileUtil.getStoragePath(viewer.getApplicationContext(), viewer.config.useExternalStorage)
				+ viewer.config.contentsDir + "scrap_data/" + viewer.scrapRequest.target.fileName;
		String downloadUrl = viewer.scrapRequest.target.url;
		File tmpFile = new File(savePrefix);
		int dotNumber = viewer.scrapRequest.target.fileName.lastIndexOf(".");
		int sufNumber = 1;
		String savePostfix;
		String saveBase;
		// The extension is split off so a counter can go before it; a name with no dot gets .abe
		// only when a counter is added.
		if(dotNumber != -1) {
			savePostfix = "." + viewer.scrapRequest.target.fileName.substring(dotNumber + 1);
			saveBase = savePrefix.substring(0, savePrefix.length() - savePostfix.length());
		} else {
			savePostfix = ".abe";
			saveBase = savePrefix;
		}
		// 同名ファイルがあれば連番を付ける
		if(tmpFile.exists()) {
			// Counting starts at 2: if report.pdf exists, report_2.pdf, report_3.pdf and so on are
			// tried until one is free.
			while(tmpFile.exists()) {
				sufNumber++;
				tmpFile = new File(saveBase + "_" + sufNumber + savePostfix);
			}
			savePrefix = saveBase + "_" + sufNumber + savePostfix;
		}
		try {
			FileUtil.downloadFile(viewer.getApplicationContext(), downloadUrl, savePrefix, viewer.config.appName);
			if(callback != null) {
				callback.onScrapSaved(savePrefix);
			}
		} catch(Exception e) {
			e.printStackTrace();
			// tmpFile points at the chosen target path, so any file the failed download left there
			// is removed.
			if(tmpFile.exists()) {
				tmpFile.delete();
			}
			if(callback != null) {
				callback.viewer.handler.post(new ScrapErrorNotifier(callback));
			}
		}
	}
	
	public ScrapSaveTask(ImageViewerAct viewer, ImageViewerAct.ScrapSaveCallback callback) {
		this.viewer = viewer;
		this.callback = callback;
	}
}
