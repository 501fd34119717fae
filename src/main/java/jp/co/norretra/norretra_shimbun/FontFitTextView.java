/*
 * Shrinks this text view's font after each layout so that its text fits within the view's width,
 * stepping down one pixel at a time but never below 10 pixels.
 */
package jp.co.norretra.norretra_shimbun;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {
	
	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	    
	    final int viewWidth = getWidth();
	    
	    Paint paint = new Paint();
	    float textSize = getTextSize();
	    // Example: with width 200 at size 14, text measuring 230 drops the size to 13, and if it
	    // measures 195 there the loop stops at 13. If the text still overflows at 10 or less, the
	    // size is set to exactly 10.
	    do {
	    	paint.setTextSize(textSize);
	    	float textWidth = paint.measureText(getText().toString());
	    	if(viewWidth < textWidth) {
	    		if(MIN_FONTSIZE >= textSize) {
	    			textSize = MIN_FONTSIZE;
	    			break;
	    		}
	    		textSize -= 1;
	    	} else
	    		break;
	    	
	    } while(true);
	    
	    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
   
	private static final float MIN_FONTSIZE = 10;
}
