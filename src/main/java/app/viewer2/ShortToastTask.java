/*
 * Runnable that shows a toast from a stored context and message at the default position.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.content.Context;
import android.widget.Toast;

 public class ShortToastTask implements Runnable{
 	
 	public final int duration;
 	public final Context context;
 	public final String message;
 	/**
 	 * The activity argument is not stored.
 	 */
 	public ShortToastTask(ImageViewerAct activity,int duration,Context context,String message){
 		this.duration=duration;
 		this.context=context;
 		this.message=message;
 	}
 	@Override
 	public void run() {
 		Toast t;
 		// LENGTH_LONG gives a long toast, and any other duration value, including zero, gives a
 		// short one.
 		if(duration==Toast.LENGTH_LONG)
 			t= Toast.makeText(context, message, Toast.LENGTH_LONG);
 		else
 			t= Toast.makeText(context, message, Toast.LENGTH_SHORT);
 		t.show();
 			
 	}
 }
