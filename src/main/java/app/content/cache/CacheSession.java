/*
 * Carries the context, storage choice, contents base path and AppConfig used for contents_db
 * updates; ContentDownloadReporter reads its context and config.
 */
package app.content.cache;

import android.content.Context;

import app.api.ContentsDbListener;
import app.config.AppConfig;

/**
 * 紙面 JSON の取得時に contents_db へ登録するための情報
 */
public class CacheSession implements ContentsDbListener {
	public Context context;
	public boolean useExternal;
	/** コンテンツのフォルダ（AppConfig.contentsDir） */
	public String basePath;
	public AppConfig config;

	public CacheSession(Context context, boolean useExternal, String basePath, AppConfig config) {
		this.context = context;
		this.useExternal = useExternal;
		this.basePath = basePath;
		this.config = config;
	}
}
