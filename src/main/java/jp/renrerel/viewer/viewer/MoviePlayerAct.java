/*
 * Plays one video, from a local file path or else a URL taken from intent extras, and logs the
 * playback to the "ad_data" database when the "isAD" extra is true. Start and end rows come from
 * reportPlayback. PlayPauseVideoView calls it on start and pause, and this activity calls it on
 * completion or close. The playbackCompleted flag stops closePlayer from writing an interrupted
 * row after onCompletion has written a complete one. Separately, onStop writes a single ad-link
 * row holding the wall-clock time since onCreate, guarded by stopReported. Playback errors open
 * dialog 2 and a missing source opens dialog 1.
 */
package jp.renrerel.viewer.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;

import app.device.HttpUtil;

import java.util.TimeZone;

import jp.co.norretra.norretra_shimbun.R;

import app.ad.log.AppDbHelper;
import app.ad.log.AdLogUploader;
import app.hash.HeatmapStore;
import app.device.FileChecker;

public class MoviePlayerAct extends Activity implements MediaPlayer.OnCompletionListener, PlayPauseVideoView.PlayPauseListener {
	public static final int INITIAL_VALUE = 0;
	public PlayPauseVideoView videoView;
	/**
	 * Set in onCreate only once a playable source is found; onStop measures elapsed wall-clock
	 * time from it, paused time included.
	 */
	public long startTimeMillis;
	public boolean isAd = false;
	public int index = 0;
	public String mediaCode = null;
	public String publishDate = null;
	public String version = null;
	public boolean hasZeromen = false;
	public String kizimenId = null;
	public String adId = null;
	public String adWakuId = null;
	public String creativeId = null;
	public String linkId = null;
	/**
	 * Keeps onStop from writing more than one ad-link row per activity instance, even if the
	 * activity is stopped again.
	 */
	public boolean stopReported = false;
	/**
	 * Set by onCompletion before it calls closePlayer, so the close does not add a second end row.
	 */
	public boolean playbackCompleted = false;

	/**
	 * Writes one content-action row: isStart selects code "23", otherwise "24". Only "24" rows
	 * carry playType, 1 when complete and 2 when interrupted.
	 */
	public final void reportPlayback(boolean isStart, boolean complete) {
		String actionCode = isStart ? "23" : "24";
		Context context = getApplicationContext();
		// Same name, factory and version arguments as in onStop, so both log paths address the
		// "ad_data" database at version 9.
		AppDbHelper helper = AppDbHelper.getInstance(context,
				"ad_data",
				null,
				9);
		String mcode = mediaCode;
		String pdate = publishDate;
		String viewerVersion = version;
		// Integer division truncates to whole seconds: a position of 12,999 ms is logged as 12.
		int playTime = (videoView.getCurrentPosition() / 1000);
		int playType = 0;
		// 終了時のみ、再生完了か途中終了かを記録する
		if (actionCode.equals("24")) {
			playType = complete ? 1 : 2;
		}
		// Dates are formatted in the Asia/Tokyo zone, and the page index is adjusted by hasZeromen
		// before it is stored.
		helper.insertContentAction(mcode,
				pdate,
				viewerVersion,
				"1",
				HeatmapStore.formatDate(System.currentTimeMillis(), TimeZone.getTimeZone("Asia/Tokyo")),
				AdLogUploader.isBackNumber(context, mcode, pdate),
				actionCode,
				HeatmapStore.formatDateTime(System.currentTimeMillis(), TimeZone.getTimeZone("Asia/Tokyo")),
				AdLogUploader.adjustPageIndex(index, hasZeromen),
				kizimenId,
				"",
				adId,
				linkId,
				"10",
				"",
				"",
				0,
				0,
				"",
				0,
				0,
				0,
				0,
				0F,
				0F,
				playTime,
				playType,
				"");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only ad playback is logged, and only on the first stop.
		if (!stopReported && isAd) {
			long playTimeMillis = System.currentTimeMillis() - startTimeMillis;
			// Truncated to seconds, for example 45,300 ms since onCreate gives 45.
			long playTimeSecond = playTimeMillis / 1000;
			Context context = getApplicationContext();
			int contentNumber = index;
			String magazineCode = mediaCode;
			String pubDate = publishDate;
			String viewerVersion = version;
			String kid = kizimenId;
			String aid = adId;
			String awid = adWakuId;
			String cid = creativeId;
			String lid = linkId;
			boolean online = HttpUtil.isNetworkConnected(getApplicationContext());
			int beaconTime = (int) playTimeSecond;
			int realTime = (int) playTimeSecond;
			AppDbHelper helper = AppDbHelper.getInstance(context,
					"ad_data",
					null,
					9);
			long currentTime = System.currentTimeMillis();

			// The seconds go into exactly one of the last two columns. Online, 45 seconds is
			// written as (45, 0); offline it is written as (0, 45).
			helper.insertAdLink(magazineCode, // メディアコード
					pubDate, // 発行日
					viewerVersion, // バージョン
					"1",
					HeatmapStore.formatDate(currentTime, TimeZone.getTimeZone("Asia/Tokyo")),
					AdLogUploader.isBackNumber(context, magazineCode, pubDate),
					aid,
					cid,
					awid,
					AdLogUploader.adjustPageIndex(contentNumber, hasZeromen),
					kid, // きじめんID
					lid, // リンクID
					0,
					0,
					(online ? realTime : 0),
					(online ? 0 : beaconTime));
			stopReported = true;
		}
	}

	public final void closePlayer() {
		// An end row with playType 2 is written only if playback did not finish. The activity then
		// closes with the fade/zoom_exit transition.
		if (!playbackCompleted && isAd) {
			reportPlayback(false, false);
		}
		finish();
		overridePendingTransition(R.anim.fade, R.anim.zoom_exit);
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		if (isAd) {
			reportPlayback(false, true);
		}
		// Must be set before closePlayer, or the close would log this finished playback as
		// interrupted too.
		playbackCompleted = true;
		closePlayer();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie_player);
		videoView = (PlayPauseVideoView) findViewById(R.id.video);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaplayer, int i, int j) {
				showDialog(2);
				return true;
			}
		});
		String path = getIntent().getStringExtra("filepath");
		String url = getIntent().getStringExtra("url");
		// A non-empty file path wins over the URL. A missing file, or neither extra, shows dialog
		// 1 and returns before isAd and the listeners are set, so nothing is logged.
		if (path != null && !path.equals("")) {
			if (!FileChecker.exists(path)) {
				showDialog(1);
				return;
			}
			videoView.setVideoPath(path);
		} else if (url != null && !url.equals("")) {
			videoView.setVideoURI(Uri.parse(url));
		} else {
			showDialog(1);
			return;
		}
		startTimeMillis = System.currentTimeMillis();
		isAd = getIntent().getBooleanExtra("isAD", false);
		if (isAd) {
			// Defaults to -1 when the extra is absent.
			index = getIntent().getIntExtra("index", -1);
			getIntent().getStringExtra("companyCode");
			mediaCode = getIntent().getStringExtra("mediaCode");
			publishDate = getIntent().getStringExtra("publishDate");
			version = getIntent().getStringExtra("version");
			hasZeromen = getIntent().getBooleanExtra("hasZeromen", false);
			kizimenId = getIntent().getStringExtra("kizimenID");
			adId = getIntent().getStringExtra("adID");
			adWakuId = getIntent().getStringExtra("adWakuID");
			creativeId = getIntent().getStringExtra("creativeID");
			linkId = getIntent().getStringExtra("linkID");
		}
		MediaController controller = new MediaController(this);
		videoView.setMediaController(controller);
		videoView.setOnCompletionListener(this);
		// The listener must be set before start(), because the overridden start uses it to write
		// the "23" row.
		videoView.setPlayPauseListener(this);
		videoView.start();
	}

	@Override
	public Dialog onCreateDialog(int DialogID) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (DialogID) {
			// The no-file dialog only finishes the activity, since no playback was ever logged.
			case 1:
				String title = getString(R.string.movie_player_nofile_error_title);
				b.setTitle(title);
				String message = getString(R.string.movie_player_nofile_error_message);
				b.setMessage(message);
				String closeButton = getString(R.string.movie_player_dialog_close_button);
				b.setPositiveButton(closeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						MoviePlayerAct.this.finish();
					}
				});
				return b.create();
			// The playback-error dialog closes through closePlayer, so an ad gets an interrupted
			// end row.
			case 2:
				String title2 = getString(R.string.movie_player_cantplay_error_title);
				b.setTitle(title2);
				String message2 = getString(R.string.movie_player_cantplay_error_message);
				b.setMessage(message2);
				String closeButton2 = getString(R.string.movie_player_dialog_close_button);
				b.setPositiveButton(closeButton2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						closePlayer();
					}
				});
				return b.create();
		}
		// Any other id yields an empty dialog.
		return b.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back goes through closePlayer for end logging and the exit transition; returning
			// true consumes the key.
			case KeyEvent.KEYCODE_BACK:
				closePlayer();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
