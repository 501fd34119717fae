package app.config;

import app.settings.AppSettings;
import app.viewer.DeviceInfo;

/**
 * アプリの設定（保存先フォルダ、暗号キー、設定ファイルなど）
 */
public class AppConfig {
	/** 外部ストレージに保存するか */
	public boolean useExternalStorage;
	/** アプリのフォルダ（例 "newsviewer/"） */
	public String rootDir;
	/** トップデータのフォルダ（contentsDir の下） */
	public String topDataDir;
	/** コンテンツのフォルダ（例 "newsviewer/contents/"） */
	public String contentsDir;
	/** 広告データのフォルダ（紙面フォルダの下） */
	public String adDataDir;
	/** 暗号キー文字列（HeatmapStore.decrementChars を通して使う） */
	public String key;
	public boolean zeroPadding;
	/** 通信時の User-Agent の末尾 */
	public String appName;
	/** 媒体ごとに保持する紙面の数 */
	public int maxContents;
	/** 設定ファイル（Setting.jd）の URL */
	public String settingsUrl;
	public boolean permissionFlag;
	public int retryCount;
	public DeviceInfo deviceInfo;
	/** 設定ファイルの内容 */
	public AppSettings settings;
	/** 高画質の紙面を使うか */
	public boolean highQuality;
	/** 広告要求のパッケージ名（"" ならアプリのパッケージ名） */
	public String packageName = "";
}
