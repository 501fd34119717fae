/*
 * Reads the default display's metrics to give its physical diagonal in inches or its shorter side
 * in pixels.
 */
package app.device;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil
{
    public static float getScreenDiagonal(Context context)
    {
    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		// Pixels divided by dots per inch gives inches; for example, 1080 px at 400 dpi is 2.7 in.
		double widthInches = metrics.widthPixels / metrics.xdpi;
		double heightInches = metrics.heightPixels / metrics.ydpi;

		// With 2.7 in by 4.8 in this gives sqrt(7.29 + 23.04), about 5.51 in.
		return (float)Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }
    
    public static int getScreenMinSide(Context context)
    {
    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		// The shorter side does not depend on orientation: 1080 x 1920 gives 1080 either way.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

}
