package app.device;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil
{
    public static float getScreenDiagonal(Context activity)
    {
    	WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		double widthInches = metrics.widthPixels / metrics.xdpi;
		double heightInches = metrics.heightPixels / metrics.ydpi;

		float diagonal = (float)Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
		
        return diagonal;
    }
    
    public static int getScreenMinSide(Context activity)
    {
    	WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		int side = Math.min(metrics.widthPixels, metrics.heightPixels);
		
        return side;
    }

}
