/*
 * Shows the how-to images as swipeable pages in a ViewPager with a page indicator. The adapter
 * builds a HowtoImageFragment for each position and passes it a page number in its arguments.
 * Portrait has 4 pages numbered 0 to 3, and landscape has 5 pages numbered 4 to 8, so each
 * orientation uses its own page range. The toolbar has a close button and a permanently hidden
 * right button.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.norretra.norretra_shimbun.R;

// HOW TO 画像ページ
@SuppressWarnings("deprecation")
public class HowtoImagePagerAct extends FragmentActivity {

    public static final int DEFAULT_CODE = 0;

    /**
     * Inner class so it can call the activity's isLandScape; both methods check the current
     * orientation on every call.
     */
    public class HowtoImagePagerAdapter extends FragmentPagerAdapter {

        public HowtoImagePagerAdapter( FragmentManager fragmentManager) {
            super( fragmentManager );
        }

        @Override
        public Fragment getItem(int position) {
            // A FragmentPagerAdapter calls getItem only when its fragment manager holds no
            // fragment for that position yet.
            Fragment fragment = new HowtoImageFragment();
            Bundle args = new Bundle();
            // Example: in landscape, position 2 becomes page 6; in portrait, position 2 stays page
            // 2.
            args.putInt( "page", ! isLandScape() ? position : position + 4 );
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Portrait returns 4 pages and landscape returns 5; any other orientation counts as
            // portrait.
            if( ! isLandScape() ) {
                return 4;
            }
            return 5;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.help_image_viewpager );

        pager = (ViewPager) findViewById( R.id.help_image_pager );
        HowtoImagePagerAdapter adapter = new HowtoImagePagerAdapter( getSupportFragmentManager() );
        pager.setAdapter( adapter );
        // Leaves a 50-pixel gap between adjacent pages while swiping.
        pager.setPageMargin(50);

        ViewIndicator indicator = (ViewIndicator) findViewById( R.id.howto_image_pager_act_viewindicator );
        indicator.setVisibility( View.VISIBLE );
        // The indicator is bound to the pager after the adapter is set, so it reads the page count
        // of the current orientation.
        indicator.setViewPager( pager );
        indicator.setListener( new ViewIndicator.IndicatorListener() {
        } );

        Typeface iconFont = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );

        // Xボタン
        TextView closeButton = (TextView) findViewById( R.id.howto_image_pager_act_toolbar_button_left );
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
        TextView blank = (TextView) findViewById( R.id.howto_image_pager_act_toolbar_button_right );
        blank.setVisibility( View.INVISIBLE );
    }

    private boolean isLandScape() {
        return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Assigned in onCreate; it stays null until then.
     */
    public ViewPager pager;
}
