package app.config;

import android.app.Application;

/**
 * アプリケーション（設定情報の保持）
 */
public class AppContainer extends Application {

	/** TopAct が起動時に作成する設定 */
	public AppConfig config;
}
