/*
 * Shows an interstitial ad inflated into a given content view, paints coloured rectangles over the
 * ad's link areas and opens a link's URL in a browser when one is tapped. Touches reach onTouch,
 * which feeds a GestureDetector whose onDown hit-tests each link against the same scaled
 * rectangles that InterstitialOverlay.onDraw paints. A touch outside every link, or an ad with no
 * links, makes the overlay blink by posting blinkTask to the shared handler through BlinkStarter.
 * The skip button and hideTask both close the ad through dismiss.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.ads.InterstitialAdConfig.AdUnit;
import app.api.HotspotLink;
import app.device.HttpUtil;
import jp.co.norretra.norretra_shimbun.R;

/**
 * インタースティシャル広告の表示
 */
public class InterstitialView extends LinearLayout implements View.OnTouchListener, GestureDetector.OnGestureListener {

    public Context context;

    public GestureDetector gestures;
    public FrameLayout root;
    /**
     * onDown uses this both to scale link rectangles for hit-testing and as the view to blink.
     */
    public InterstitialOverlay overlay;
    /**
     * Handler supplied by the caller; BlinkStarter posts blinkTask onto it.
     */
    public Handler handler;
    /**
     * Activity whose animating flag dismiss clears before dropping this reference.
     */
    public ImageViewerAct reader;

    //いい感じに四角を出すための、広告ページの基準サイズ
    public int pageHeight;
    public int pageWidth;

    //このAdUnitのページ情報
    public AdUnit page;
    public int viewWidth;


    /**
     * 広告を閉じる処理
     * @param view 閉じる広告ビュー
     */
    public static void dismiss(InterstitialView view) {
        // root is null after a first dismiss, so a later call removes nothing; each reference is
        // cleared so this view stops holding the layout and the activity.
        if(view.root != null) {
            View old = view.root.findViewById(R.id.interstitial_root);
            view.root.removeView(old);
            view.root = null;
        }
        if (view.reader != null) {
            view.reader.animating = false;
            view.reader = null;
        }
    }

    /**
     * Overlay view that stays hidden until its first blink, paints each link's area and maps link
     * bounds from ad-page coordinates to its own measured size.
     */
    public class InterstitialOverlay extends View {

        //外側の広告ビュー
        public final InterstitialView view = InterstitialView.this;

        public Paint paint;

        /**
         * Fits a page of pageWidth by pageHeight divided by page.scale inside this view's measured
         * size, keeping its aspect ratio, centres it along the spare axis and multiplies the link
         * bounds by the same factor, without dividing them by page.scale. For example with
         * pageWidth 1000, pageHeight 1500, scale 1 and a 500 by 1000 view, widthScale is 0.5 and
         * heightScale about 0.67, so shrink is 0.5, the fitted height is 750 and adjTop is 125; a
         * link left of 100 maps to 50 and a top of 200 maps to 225.
         */
        public Rect scaleRect(HotspotLink link, AdUnit page) {
            float desiredRight = getMeasuredWidth();
            float desiredBottom = getMeasuredHeight();

            //表示上の幅
            float baseWidth = (float)pageWidth / (float)page.scale;
            float baseHeight = (float)pageHeight / (float)page.scale;

            //縮小比率
            float widthScale = desiredRight / baseWidth;
            float heightScale = desiredBottom / baseHeight;

            // The smaller factor is taken so the whole page fits in both directions.
            float shrink = widthScale < heightScale ? widthScale : heightScale;

            //縮小後の表示上の幅
            float compResultWidth = ((float)pageWidth / (float)page.scale) * shrink;
            float compResultHeight = ((float)pageHeight / (float)page.scale) * shrink;

            //広告下余白の差分
            float adjLeft = 0;
            float adjTop = 0;

            // When width limits the fit the spare space is vertical and split evenly above and
            // below; otherwise it is horizontal and split left and right.
            if(widthScale < heightScale) {
                adjTop = (desiredBottom - compResultHeight) / 2;
            } else {
                adjLeft = (desiredRight - compResultWidth) / 2;
            }

            float leftShrinked = adjLeft + (Float.valueOf(link.bounds.left) * shrink);
            float rightShrinked = adjLeft + (Float.valueOf(link.bounds.right) * shrink);
            float topShrinked = adjTop + (Float.valueOf(link.bounds.top) * shrink);
            float bottomShrinked = adjTop + (Float.valueOf(link.bounds.bottom) * shrink);

            // Each edge is truncated toward zero by the int cast.
            return new Rect((int) leftShrinked, (int) topShrinked, (int) rightShrinked, (int) bottomShrinked);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            AdUnit unit = page;

            ArrayList<HotspotLink> links = unit.links;
            // Nothing is drawn when the ad unit has no link list.
            if(links == null) {
                return;
            }
            if(links.size() != 0) {
                for(int i= 0;i < links.size(); i++) {
                    HotspotLink link = links.get(i);
                    Rect boundsScaled = scaleRect(link, unit);
                    // A rectangle is skipped only when its scaled left and bottom are both 0.
                    if(boundsScaled.left != 0 || boundsScaled.bottom != 0) {
                        // Color.parseColor throws IllegalArgumentException for a colour string it
                        // cannot parse.
                        paint.setColor(Color.parseColor(link.color));
                        canvas.drawRect(boundsScaled, paint);
                    }
                }
            }

        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        /**
         * BlinkStarter posts this to handler; clearing any running animation first lets each tap
         * restart the blink, and setting VISIBLE is what first shows the overlay after the
         * constructor hid it.
         */
        public Runnable blinkTask = new Runnable() {
            @Override
            public void run() {
                clearAnimation();
                setVisibility(VISIBLE);

                Animation blink = AnimationUtils.loadAnimation(context, R.anim.blink);
                startAnimation(blink);
            }
        };

        public InterstitialOverlay(Context context) {
            super(context);
            paint = new Paint();
            // Starts GONE, so nothing shows until blinkTask runs.
            setVisibility(View.GONE);
        }
    }

    /**
     * Running this closes the ad in the same way as the skip button.
     */
    public Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            dismiss(InterstitialView.this);
        }
    };

    /**
     * タッチされたリンクを開く。
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
    public boolean onDown(MotionEvent e) {

        float mx = e.getX();
        float my = e.getY();

        AdUnit unit = page;
        ArrayList<HotspotLink> links = unit.links;
        //リンクがなければ点滅のみ
        if(links == null || links.size() == 0){
            // The new thread only posts blinkTask to handler, so the animation itself runs on the
            // handler's thread.
            if(overlay != null) {
                //何もなくても点滅はする
                new Thread(new BlinkStarter(overlay)).start();
            }
            return true;
        }

        // Links are tested in list order and the first rectangle containing the touch wins; the
        // touch point is truncated to ints to match the Rect.
        for(int i = 0;i < links.size();i++) {
            HotspotLink link = links.get(i);
            Rect bounds = overlay.scaleRect(link, page);
            if(bounds.contains((int)mx,(int)my)) {
                // link.type is parsed as an int; only types 2 and 3 open a URL, and a touch on any
                // other type is consumed without opening anything or blinking.
                int type = Integer.parseInt(link.type);
                switch(type) {
                    case 2:
                    case 3:
                        openLink(link);
                        break;
                }
                return true;
            }
        }

        //リンク外をタッチ
        if(overlay != null) {
            //何もなくても点滅はする
            new Thread(new BlinkStarter(overlay)).start();
        }
        return true;
    }

    /**
     * ブラウザを起動
     */
    public final void openLink(HotspotLink link) {
        // Each guard returns silently: no link, no parameters, an empty first parameter or no
        // network means nothing opens.
        if(link == null) return;
        String[] params = link.parameters;
        if(params == null || params.length == 0) return;
        // Only the first parameter is used, as the URL.
        String url = params[0];

        if(url == null || url.equals("")) return;

        if(!HttpUtil.isNetworkConnected(context)) {
            return;
        }
        Intent act = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an Activity.
        act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(act);

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Every touch is consumed and handed to gestures, so among the gesture callbacks only onDown
     * acts; the others return false or do nothing.
     */
    public boolean onTouch(View v, MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    /**
     * コンストラクタ
     */
    public InterstitialView(Context context, int viewWidth, int viewHeight, ViewGroup contentView, Handler handler, ImageViewerAct reader) {
        super(context);
        this.context = context;
        this.viewWidth = viewWidth;
        this.handler = handler;
        this.reader = reader;
        LayoutInflater tr = LayoutInflater.from(context);
        // inflate with a non-null parent attaches the layout to contentView and returns
        // contentView itself, so root is the content view cast to FrameLayout and dismiss later
        // finds interstitial_root inside it.
        root = (FrameLayout) tr.inflate(jp.co.norretra.norretra_shimbun.R.layout.interstitial_view, contentView);
        {
            Button skipButton = (Button) root.findViewById(R.id.interstitial_skip_button);
            skipButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismiss(InterstitialView.this);
                }
            });

        }
        // The detector reports to this view's gesture callbacks, so onDown only runs for events
        // passed through onTouch.
        gestures = new GestureDetector(this);
    }

}
