/*
 * Runnable that builds a toast from a stored context, message and duration, centres it vertically
 * and shows it.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CenteredToastTask implements Runnable {
    public final int duration;
    public final Context context;
    public final String message;

    /**
     * The activity argument is not stored; only the duration, context and message are kept for
     * run.
     */
    public CenteredToastTask(ImageViewerAct activity, int duration, Context context, String message) {
        this.duration = duration;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast toast = this.duration == Toast.LENGTH_LONG ? Toast.makeText(this.context, this.message, Toast.LENGTH_LONG) : Toast.makeText(this.context, this.message, Toast.LENGTH_SHORT);
        // The toast is vertically centred with no offset. Any
        // duration other than LENGTH_LONG shows as short.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // Toast.show needs a thread with a Looper, such as the main thread, so this task is meant
        // to be posted there rather than run on a worker thread.
        toast.show();
    }
}
