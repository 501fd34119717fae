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
	    float newfloat = getTextSize();
	    // Shrinks the size one pixel at a time until the text fits the width. For example, text
	    // too wide at 20px and 19px ends at 18px.
	    do {
	    	paint.setTextSize(newfloat);
	    	float txtsize = paint.measureText(getText().toString());
	    	if(viewWidth < txtsize) {
	    		// The size never goes below MIN_FONTSIZE, even if the text still overflows at that
	    		// size.
	    		if(MIN_FONTSIZE >= newfloat) {
	    			newfloat = MIN_FONTSIZE;
	    			break;
	    		}
	    		newfloat -= 1;
	    	} else
	    		break;
	    	
	    } while(true);
	    
	    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newfloat);
	}
   
	private static final float MIN_FONTSIZE = 10;
}
