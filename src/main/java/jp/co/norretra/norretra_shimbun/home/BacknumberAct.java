/*
 * Shows the back-issue screen for the media code passed in the intent extras. onCreate reads the
 * extras and installs a front view that blocks touches. Each onStart creates the UI handler, wires
 * the close button and, while contentList is null, posts a progress task and starts a load thread.
 * pushToStackAndClose queues an intent for a fresh instance in the shared PendingIntentQueue and
 * finishes. An ordinary finish instead polls that queue and starts the next intent, and a child
 * returning RESULT_OK also finishes this one.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.ContentListResponse;
import app.base.BaseActivity;
import app.base.PendingIntentQueue;
import app.home.helpers.BacknumberGridFragment;
import app.home.helpers.BacknumberLoadTask;
import app.home.helpers.BacknumberShowProgressTask;
import app.home.helpers.HideBacknumberProgressRunnable;

import jp.co.norretra.norretra_shimbun.R;

// バックナンバー 表示
public class BacknumberAct extends BaseActivity {

    /**
     * Stays null until a load fills it; each onStart while it is still null starts another load
     * thread.
     */
    public ContentListResponse contentList = null;

    public String mediaCode;
    public boolean canScrapMedia;
    public String scrapType;
    public String contentDate = null;

    public FrameLayout progressView = null;
    public FrameLayout frontView = null;

    public Fragment contentFragment = null;

    public Handler handler;

    /**
     * Set once this activity has queued its own replacement, so finish does not also pull an
     * intent off the shared queue.
     */
    public boolean handedOff = false;

    @Override
    public void onStart() {
        super.onStart();

        // A new handler on every start; before the first onStart it is null, which hideProgress
        // and hideFrontViewAndRefresh check for.
        handler = new Handler();
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // X ボタン
        TextView closeButton = (TextView) findViewById( R.id.backnumber_toolbar_button_left );
        closeButton.setTypeface(iconFont);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if( contentList == null ) {
            // handler is set at the start of onStart. If it is null, the layout task is skipped but the
            // load thread still starts.
            if( this.handler != null ) {
                this.handler.post(new BacknumberShowProgressTask(this));
            }
            Thread loadThread = new Thread(new BacknumberLoadTask(this));
            loadThread.start();
        }
    }

    public void pushToStackAndClose() {
        // The replacement copies the four values read in onCreate, so the new instance opens with
        // the same media code, date and scrap settings.
        Intent newIntent = new Intent(getApplicationContext(), BacknumberAct.class);
        newIntent.putExtra( "media_code", mediaCode );
        newIntent.putExtra( "content_date", contentDate );
        newIntent.putExtra( "canScrapMedia", canScrapMedia );
        newIntent.putExtra( "scrapType", scrapType );

        // PendingIntentQueue.queue is static and shared, so the intent outlives this activity and
        // is picked up by a later finish.
        PendingIntentQueue.queue.add(newIntent);
        handedOff = true;

        if( contentFragment != null && contentFragment instanceof BacknumberGridFragment ) {
            BacknumberGridFragment fragment = (BacknumberGridFragment) contentFragment;
            if (fragment.handler != null) {
                fragment.handler.post(new HideBacknumberProgressRunnable(fragment));
            }
        }

        // Hiding the front view is posted to the handler, so it runs after this method returns
        // even though finish is called next.
        hideFrontViewAndRefresh();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Only when no replacement was queued here is the next pending intent started, with
        // use_anim false; an empty queue returns null and nothing starts.
        if( handedOff == false ) {
            Intent queueIntent = PendingIntentQueue.poll();

            if (queueIntent != null) {
                queueIntent.putExtra("use_anim", false);
                // Request code 0; if the started activity returns RESULT_OK, onActivityResult
                // finishes this activity as well.
                startActivityForResult(queueIntent, 0);
            }
        }
        // アニメーション
        overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from a child closes this screen too, so a chain of stacked screens closes
        // one after another.
        if( resultCode == RESULT_OK ) {
            finish();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.backnumber_main );

        progressView = (FrameLayout) findViewById( R.id.backnumber_progress );

        frontView = (FrameLayout) findViewById( R.id.backnumber_frontview );
        // Returning true consumes every touch, so views beneath get no input while the front view
        // is visible.
        frontView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // getExtras() is used without a null check, so the intent must carry extras; a missing or
        // empty media code closes the screen.
        mediaCode = getIntent().getExtras().getString("media_code");
        if (mediaCode == null || mediaCode.equals("")) {
            finish();
        }

        // finish only schedules closing, so these extras are still read even after a missing media
        // code; canScrapMedia defaults to false.
        canScrapMedia = getIntent().getExtras().getBoolean("canScrapMedia", false);
        scrapType = getIntent().getExtras().getString("scrapType");
        contentDate = getIntent().getExtras().getString("content_date");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Posts to the UI thread: hides the touch-blocking front view and asks a grid fragment, if one
     * is shown, to hide its progress.
     */
    public final void hideFrontViewAndRefresh() {
        if (this.handler != null) {
            this.handler.post( new Runnable() {
                @Override
                public void run() {
                    if( frontView != null ) {
                        frontView.setVisibility( View.GONE );
                    }
                    // The fragment has its own handler, so the hide runnable is posted a second
                    // time, onto that handler.
                    if( contentFragment != null && contentFragment instanceof BacknumberGridFragment ) {
                        BacknumberGridFragment fragment = (BacknumberGridFragment) contentFragment;
                        if (fragment.handler != null) {
                            fragment.handler.post(new HideBacknumberProgressRunnable(fragment));
                        }
                    }
                }
            });
        }
    }

    /** バックナンバーの紙面を開けなかったとき（ワーカースレッドから呼べる） */
    public void cancelLoading() {
        // NO_ACTION and showMessageDialog are inherited from BaseActivity; all three texts are
        // string resources.
        showMessageDialog(getString(R.string.backnumber_open_error_title), getString(R.string.backnumber_open_error_message),
                getString(R.string.home_dialog_error_button), NO_ACTION);
    }

    /**
     * Posts to the UI thread, so the loader thread can call it. It does nothing if handler is
     * null.
     */
    public void hideProgress() {
        if( this.handler != null ) {
            this.handler.post( new Runnable() {
                @Override
                public void run() {
                    // Guards the case where onCreate has not yet looked the view up.
                    if( progressView != null ) {
                        progressView.setVisibility( View.GONE );
                    }
                }
            });
        }
    }
}
