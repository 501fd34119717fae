/*
 * Runnable that pops up a short toast with the clip_make_err text, taking the page view's reader
 * as its context.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.widget.Toast;

import jp.co.norretra.norretra_shimbun.R;

/**
 * クリップのエラーを出す
 */
public class ClipErrorToast implements Runnable {
    public final ImageViewerAct.PageView owner;

    /**
     * Showing a Toast needs a thread with a Looper, such as the main thread, so run this there.
     */
    public void run() {
        Toast.makeText(owner.reader, owner.getResources().getString(R.string.clip_make_err), Toast.LENGTH_SHORT).show();
    }

    public ClipErrorToast(ImageViewerAct.PageView view) {
        this.owner = view;
    }
}
