/*
 * Makes sure the home screen has a media list before it redraws. If the list already exists, it
 * redraws at once. Otherwise it starts a HomeDataLoader thread whose callback redraws on success
 * or failure, and on cancel loads the list through a MediaListRequest and stores it on the
 * HomeAct.
 */
package jp.co.norretra.norretra_shimbun.home;

import app.api.MediaListResponse;
import app.api.MediaListRequest;
import app.device.FileUtil;
import app.hash.HeatmapStore;

public class HomeLoadTask implements Runnable {
	public final HomeAct home;
	
	public HomeLoadTask(HomeAct homeAct) {
		super();
		home = homeAct;
	}
	
	@Override
	public void run() {
		if (home.mediaList == null) {
			HomeAct.ActionCallback callback = new HomeAct.ActionCallback() {
				@Override
				public void onFailure() {
					home.refreshLayout();
				}
				
				@Override
				public void onSuccess() {
					home.refreshLayout();
				}
				
				@Override
				public void onCancel() {
					String url = home.appConfig.settings.mediaUrl;
					// fileName is the text after the last slash, so "a/b/list.xml" gives
					// "list.xml". A URL with no slash gives -1 + 1 = 0, which keeps the whole URL.
					int start = url.lastIndexOf("/");
					String fileName = url.substring(start + 1, url.length());
					MediaListRequest mediaListReq = new MediaListRequest(
							home.getApplicationContext(), 
							url, 
							new StringBuilder()
							.append(FileUtil.getStoragePath(home.getApplicationContext(), false))
							.append(home.appConfig.contentsDir).append(home.appConfig.topDataDir)
							.append(fileName)
							.toString(), 
							HeatmapStore.decrementChars(home.appConfig.key), 
							"00000000",
							home.appConfig.appName, 
							new StringBuilder()
							.append(FileUtil.getStoragePath(home.getApplicationContext(), false))
							.append(home.appConfig.contentsDir).append("top_thumb/")
							.toString(), 
							new StringBuilder()
							.append(FileUtil.getStoragePath(home.getApplicationContext(), false))
							.append(home.appConfig.contentsDir)
							.toString(), 
							false,
							false);
					home.mediaList = (MediaListResponse) mediaListReq.load();
					
					// A null result from load() is shown as a load error instead of a redraw.
					if (home.mediaList == null) {
						home.showLoadError();
					} else {
						home.refreshLayout();
					}
				}
			};
			
			// All three callbacks, including this request and its load, run on this new thread,
			// not on the caller's.
			Thread thread = new Thread(new HomeDataLoader(home, callback));
			thread.start();
		} else {
			home.refreshLayout();
		}
	}
}
