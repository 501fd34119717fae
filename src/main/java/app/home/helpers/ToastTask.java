/*
 * Runnable that shows a toast with the given message and duration, centered on screen. The HomeAct
 * argument is not stored; the toast uses the separate context passed in.
 */
package app.home.helpers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class ToastTask implements Runnable {

    public final Context context;
    public final String message;
    public final int duration;

    public ToastTask(HomeAct homeAct, Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(this.context, this.message, this.duration);
        // CENTER with zero offsets places the toast in the middle of the screen instead of its
        // default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
