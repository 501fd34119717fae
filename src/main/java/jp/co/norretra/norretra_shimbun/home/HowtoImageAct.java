/*
 * Shows one how-to image chosen by screen orientation. onCreate sets up the toolbar with a close
 * button and a hidden right button. Both onStart and onConfigurationChanged call
 * updateImageForOrientation, so the image is picked when the screen becomes visible and again
 * whenever the system delivers a configuration change to this activity. Back and the close button
 * finish with the same slide-out transition.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.norretra.norretra_shimbun.R;

// HOW TO 画像表示
public class HowtoImageAct extends Activity {
    public static final int DEFAULT_CODE = 0;

    public HowtoImageAct() {
        new Handler();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.howto_image );

        // toolbar
        Typeface iconFont = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );

        // Xボタン
        TextView closeButton = (TextView) findViewById( R.id.howto_image_act_toolbar_button_left );
        closeButton.setTypeface( iconFont );
        closeButton.setClickable( true );
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            }
        });

        // ボタンは常時非表示
        TextView blank = (TextView) findViewById( R.id.howto_image_act_toolbar_button_right );
        // INVISIBLE keeps the button's space, so the toolbar title stays where it is.
        blank.setVisibility( View.INVISIBLE );
    }

    @Override
    public void onStart() {
        super.onStart();
        updateImageForOrientation();
    }

    /**
     * Portrait selects the vertical image and landscape the horizontal one; any other orientation
     * value leaves the current image unchanged.
     */
    public final void updateImageForOrientation() {
        ImageView image = (ImageView) findViewById( R.id.howto_image_act_image );
        int orientation = getResources().getConfiguration().orientation;
        switch( orientation ) {
            case Configuration.ORIENTATION_PORTRAIT:
                image.setImageResource( R.drawable.howto_sanspo_v );
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                image.setImageResource( R.drawable.howto_sanspo_h );
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-picks the image when the configuration change reaches the activity without it being
        // recreated.
        updateImageForOrientation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
