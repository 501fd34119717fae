/*
 * A VideoView that writes start and pause rows through its listener. The listener must be a
 * MoviePlayerAct, because both overrides cast it to one, and rows are written only for ad
 * playback.
 */
package jp.renrerel.viewer.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PlayPauseVideoView extends VideoView {
	public interface PlayPauseListener {
	}

	public PlayPauseListener listener;

	protected PlayPauseVideoView() {
		super(null);
	}

	public PlayPauseVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			MoviePlayerAct act = (MoviePlayerAct) listener;
			if (act.isAd) {
				// A pause is logged as an end row with playType 2, so it counts as an interrupted
				// play.
				act.reportPlayback(false, false);
			}
		}
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			MoviePlayerAct act = (MoviePlayerAct) listener;
			// A negative duration skips the start row.
			if (act.videoView.getDuration() >= 0) {
				if (act.isAd) {
					act.reportPlayback(true, false);
				}
			}
		}
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}
}
