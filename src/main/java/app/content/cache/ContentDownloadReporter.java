/*
 * Runnable that reports a downloaded issue to the configured content_dl_url. It passes the issue's
 * media code, date, version and content ID, with a timestamp, to an ApiRequest and calls load.
 */
package app.content.cache;

import java.util.TimeZone;

import app.api.EditionDetail;
import app.device.FileUtil;
import app.hash.HeatmapStore;
import net.rentarex.ApiRequest;

/**
 * 紙面をダウンロードしたことをサーバーに送る（設定の content_dl_url）
 */
public class ContentDownloadReporter implements Runnable {
	public final CacheSession session;
	public final EditionDetail edition;

	public ContentDownloadReporter(CacheSession session, EditionDetail edition) {
		this.session = session;
		this.edition = edition;
	}

	@Override
	public void run() {
		String url = session.config.settings.contentDlUrl;
		// The response file goes in the tmp folder under rootDir and is named after the URL's last
		// segment, e.g. ".../dl/report.php" gives "tmp/report.php".
		String path = FileUtil.getStoragePath(session.context, false) + session.config.rootDir + "tmp/"
				+ url.substring(url.lastIndexOf("/") + 1);
		String dltiming = HeatmapStore.formatDateTime(System.currentTimeMillis(), TimeZone.getTimeZone("Asia/Tokyo"));
		new ApiRequest(session.context, url, path, HeatmapStore.decrementChars(session.config.key), "00000000",
				session.config.appName, dltiming, edition.magazineCode, edition.date, edition.version,
				edition.contentId).load();
	}
}
