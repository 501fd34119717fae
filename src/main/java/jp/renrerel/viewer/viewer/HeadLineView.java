/*
 * Runs a headline ticker: a single-line TextView inside a HorizontalScrollView shows one string
 * from items at a time. start posts slideOutUpRunnable on the caller's Handler. That runnable
 * advances index, animates the old text out, sets the new headline, animates it in, and after 2 s
 * hands off to scrollRunnable. scrollRunnable scrolls 3 px every 16 ms until the end of the text
 * is visible, then posts slideOutUpRunnable again after 5 s, repeating the cycle. Nothing is
 * scheduled until setHandler supplies a Handler. The runnables share index and scrollOffset. stop
 * makes the arrow and expand images unclickable, and a finished slide-out makes them clickable
 * again.
 */
package jp.renrerel.viewer.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.norretra.norretra_shimbun.R;

import app.viewer2.HeadLineItemClickListener;
import app.viewer2.PrevClickListener;
import app.viewer2.RestartClickListener;

public class HeadLineView extends LinearLayout {

  // インターフェース
  public interface HeadLineListener {
  }

  public Context context = null;
  public HeadLineListener listener = null;
  public TextView textView;
  public HorizontalScrollView scrollView;
  public ImageView expandImage, nextImage, preImage;
  public ArrayList<String> items = new ArrayList<String>();
  /**
   * The value -1 means no headline has been shown yet; the first advance turns it into 0.
   */
  public int index = -1;
  public int textSize = 20;
  public String textColor = "#000000";
  public Handler handler;
  public int viewWidth;
  public int textWidth;
  /**
   * The horizontal scroll position in px for the current headline, reset to 0 whenever a new
   * headline is set.
   */
  public int scrollOffset;

  public HeadLineView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // インフレートしてイベントを引っ掛ける
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.headline_view, this);
    textView = (TextView) view.findViewById(R.id.headline_view_text);
    scrollView = (HorizontalScrollView) view
        .findViewById(R.id.headline_view_scrollview);
    expandImage = (ImageView) view.findViewById(R.id.headline_view_expand_image);
    preImage = (ImageView) view.findViewById(R.id.headline_view_pre_image);
    nextImage = (ImageView) view.findViewById(R.id.headline_view_next_image);

    // 属性を読み込む
    String textSizeStr = attrs.getAttributeValue(null, "textSize");
    if (textSizeStr != null) {
      textSize = Integer.valueOf(textSizeStr);
    }
    // textColorString must be a form Color.parseColor accepts, such as #RRGGBB, or the constructor
    // throws when it applies the color below.
    String textColorStr = attrs.getAttributeValue(null, "textColorString");
    if (textColorStr != null) {
      textColor = textColorStr;
    }
    this.context = context;
    this.scrollView.setHorizontalScrollBarEnabled(false);
    this.scrollView.setSmoothScrollingEnabled(true);
    this.textView.setClickable(true);
    this.textView.setOnClickListener(new HeadLineItemClickListener(this));
    // A single line lets a long headline grow wider than the scroll view, which gives
    // scrollRunnable something to scroll.
    this.textView.setSingleLine();
    this.textView.setTextSize(textSize);
    this.textView.setTextColor(Color.parseColor(textColor));
    this.textView.setPadding(10, 10, 10, 10);
    this.expandImage.setOnClickListener(new HeadLineClickListener(this));
    this.preImage.setOnClickListener(new PrevClickListener(this));
    this.nextImage.setOnClickListener(new RestartClickListener(this));
  }

  //// インターフェース設定 ////
  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public void setListener(HeadLineListener listener) {
    this.listener = listener;
  }

  public void setNextImageResouce(int drawableResouce) {
    nextImage.setImageResource(drawableResouce);
  }

  public void setPreImageResouce(int drawableResouce) {
    preImage.setImageResource(drawableResouce);
  }

  public void setNextImageColorFilter(String colorStr) {
    nextImage.setColorFilter(Color.parseColor(colorStr));
  }

  public void setPreImageColorFilter(String colorStr) {
    preImage.setColorFilter(Color.parseColor(colorStr));
  }

  public void setTextData(ArrayList<String> headlineList) {
    // The list is stored by reference. A null list is replaced by an empty one, so setText hides
    // the text instead of failing.
    items = headlineList;
    if (items == null) {
      items = new ArrayList<String>();
    }
  }

  public void setTextTypeface(Typeface typeface) {
    this.textView.setTypeface(typeface);
  }


  public void start() {
    // Does nothing until setHandler has supplied a Handler. The first slide-out advances index
    // from -1 to 0.
    if (handler != null) {
      handler.post(slideOutUpRunnable);
    }
  }

  public void stop() {
    // Disables the images, then removes all four runnables from the handler so the posted chain
    // ends.
    setButtonClickable(false);
    if (handler != null) {
      handler.removeCallbacks(slideOutDownRunnable);
      handler.removeCallbacks(slideOutUpRunnable);
      handler.removeCallbacks(slideInRunnable);
      handler.removeCallbacks(scrollRunnable);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    stop();
    // slideOutUpRunnable adds 1 to index, so decrementing first shows the same headline again.
    // Index 2 becomes 1, then 2; index 0 becomes -1, then 0.
    index--; // skipさせない
    start();
  }


  ////Animation////

  public Runnable slideInRunnable = new Runnable() {
    @Override
    public void run() {
      // Advances to the next headline and wraps around. With 3 items, index 2 becomes 3, which is
      // past the last index of 2, so it resets to 0; -1 becomes 0.
      if (index >= 0) {
        index++;
        if (index > items.size() - 1) {
          index = 0;
        }
      } else {
        index = 0;
      }
      setText();
      scrollView.scrollTo(0, 0);
      scrollOffset = 0;
      // Unlike the slide-out runnables, this one does not re-enable the images.
      textView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right_anim));
      if (handler != null) {
        handler.postDelayed(scrollRunnable, 2000);
      }
    }
  };


  public Runnable slideOutUpRunnable = new Runnable() {
    @Override
    public void run() {
      // Same advance and wrap as slideInRunnable. It happens before the animation so that setText
      // in onAnimationEnd shows the new headline.
      if (index >= 0) {
        index++;
        if (index > items.size() - 1) {
          index = 0;
        }
      } else {
        index = 0;
      }
      Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top_anim);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          setText();
          scrollView.scrollTo(0, 0);
          scrollOffset = 0;
          textView.startAnimation(
              AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom_anim));
          // Scrolling starts 2 s after the slide-in begins. The images become clickable again only
          // when a Handler is present.
          if (handler != null) {
            handler.postDelayed(scrollRunnable, 2000);
            setButtonClickable(true);
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      textView.startAnimation(anim);
    }
  };

  /**
   * Mirror of slideOutUpRunnable: the text leaves downward and the new one enters from the top.
   */
  public Runnable slideOutDownRunnable = new Runnable() {
    @Override
    public void run() {
      if (index >= 0) {
        index++;
        if (index > items.size() - 1) {
          index = 0;
        }
      } else {
        index = 0;
      }
      Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom_anim);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          setText();
          scrollView.scrollTo(0, 0);
          scrollOffset = 0;
          textView.startAnimation(
              AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top_anim));
          if (handler != null) {
            handler.postDelayed(scrollRunnable, 2000);
            setButtonClickable(true);
          }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

      });
      textView.startAnimation(anim);

    }
  };

  public Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      viewWidth = scrollView.getWidth();
      textWidth = textView.getWidth();
      // Ends once the view's right edge reaches the end of the text. With viewWidth 300 and
      // textWidth 500, the offset grows in 3 px steps up to 201, where 300 + 201 ≥ 500, and the
      // next slide-out is posted 5 s later. Text no wider than the view goes straight to that
      // wait.
      if (viewWidth + scrollOffset >= textWidth) {
        // scroll終わりは画面に残して次に行く
        if (handler != null) {
          handler.postDelayed(slideOutUpRunnable, 5000);
        }
      } else {
        // HorizontalScrollView clamps scrollTo, so reading getScrollX back keeps scrollOffset
        // equal to the real position before the next 3 px step.
        scrollOffset = scrollView.getScrollX();
        scrollOffset += 3;
        scrollView.scrollTo(scrollOffset, 0);
        if (handler != null) {
          handler.postDelayed(scrollRunnable, 16);
        }
      }
    }
  };

  private void setText() {
    // An empty or null list hides the text view. Otherwise an out-of-range index is reset to 0,
    // for example after setTextData swaps in a shorter list.
    if (this.items == null || this.items.isEmpty()) {
      this.textView.setText("");
      this.textView.setVisibility(GONE);
      return;
    }
    this.textView.setVisibility(VISIBLE);
    if (index < 0 || index > this.items.size() - 1) {
      index = 0;
    }
    this.textView.setText(items.get(index));
  }

  private void setButtonClickable(boolean enable) {
    // Called with false by stop and with true after each slide-out finishes.
    nextImage.setClickable(enable);
    preImage.setClickable(enable);
    expandImage.setClickable(enable);
  }
}
