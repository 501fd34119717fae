/*
 * Builds a horizontal strip of page thumbnails from an ImageViewerAct.PageAdapter, highlights the
 * current page (plus its facing page in landscape) and scrolls a parent HorizontalScrollView to
 * it. refreshViews rebuilds every thumbnail, inserting each at the front for right-bound books so
 * the pages run right to left. createPageView pads and colours each thumbnail according to
 * orientation, binding side and spread mode. selectPage records the page at once and posts the
 * redraw and scroll to the given Handler, and the first onMeasure that sees a nonzero width
 * triggers one such selection. The adapter and handler must be set before measuring or selecting.
 */
package jp.co.norretra.norretra_shimbun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

public class PageListView extends LinearLayout {
	public interface PageSelectedListener {
		
	}
	
	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 対向ページを返す
	 * @param page
	 * @return 対向ページがない場合は-1
	 */
    public final int getPairedPage(int page) {
    	// Page 0, the last page and, in double-spread mode, page 1 have no partner. Otherwise
    	// double-spread pairs an odd page with the one before (3→2) and an even page with the one
    	// after (4→5). Single mode does the reverse: 4→3 and 3→4.
    	if(page == 0
    			|| page == 1 && doubleSpread 
    			|| page == adapter.getCount() - 1)
    		// ダミー判定
    		return -1;
    	return 	doubleSpread ? 
    			(page % 2 != 0 ? page - 1 : page + 1)
    			: (page % 2 == 0 ? page - 1 : page + 1);
    			
    } 
	
	/**
	 * ページ選択リスナー
	 * @param listener
	 */
	public void setOnPagelistSelectedListener(PageSelectedListener listener) {
		this.listener = listener;		
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setHeight(int height) {
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				height));
	}

	/**
	 * 初期向き
	 * @param orientation
	 */
	public void setInitOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	public void setParentHorizontalScrollView(HorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	/**
	 * 綴じ側（trueで右開き）
	 * @param bindingSide
	 */
	public void setBindingSide(boolean bindingSide) {
		this.bindingSide = bindingSide;
	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change rebuilds the thumbnails, because their padding and
		// highlighting depend on orientation.
		if(this.orientation != newConfig.orientation) {
			this.orientation = newConfig.orientation;
			refreshViews();
		}
	}
	
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// measured is never cleared here, so the initial selection and scroll run at most once. A
		// zero width is skipped because the scroll offset is derived from the width.
		if(measured) return;
		final int width = getWidth();
		if(width == 0) return;
		measured = true;
		
		selectPage(currentPage, true);
	}
	/**
	 * ページ選択
	 * @param page
	 * @param scroll
	 */
	public void selectPage(final int page, final boolean scroll) {
		// currentPage changes at once, but redraw and scroll are posted. setHandler and the
		// adapter must be set before this is called.
		final int prevPage = currentPage;
		currentPage = page;

		final int width = getWidth();
		final int count = adapter.getCount();

		this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Marks the old and new pages and their partners. When a page has no partner, -1
                // is added.
                adapter.selectedPages.add(prevPage);
                adapter.selectedPages.add(page);
                adapter.selectedPages.add(getPairedPage(prevPage)); // 前選択ページのペア
                adapter.selectedPages.add(getPairedPage(page)); // 現選択ページのペア

                adapter.notifyDataSetChanged();

                if (scrollView != null && scroll) {
                    // Width and count are captured when selectPage is called, but currentPage is
                    // read when this runs. Example: width 1000 with 10 pages gives 100 per
                    // thumbnail, so page 2 scrolls to 100*(10-2-3)=500 when right-bound and to 200
                    // when left-bound.
                    if (bindingSide)
                        // 右開き
                        scrollView.scrollTo(
                                width / count * (count - currentPage - 3), 0);
                    else
                        scrollView.scrollTo(width / count * currentPage, 0);
                }
            }
        });
	}
	
	public final void refreshViews() {
		if(adapter == null) return;
		// Every thumbnail is discarded and recreated, so each one gets fresh padding, highlighting
		// and a click handler.
		this.removeAllViews();
		for(int i = 0; i < adapter.getCount(); i++) {
			if (bindingSide)
				addView(createPageView(i), 0);
			else
				this.addView(createPageView(i));

		}
	}
	
	/**
	 * ページ作成
	 * @param index
	 * @return
	 */
	public final View createPageView(int index) {
		View view = adapter.getView(index, null, PageListView.this);
		// Portrait uses uniform padding. In landscape, pages that stand alone get 10 on both
		// sides: the first two pages in double-spread mode, and in single mode page 0 and a last
		// page when the count is even. The other pages get 0 on one horizontal side and 10 on the
		// other, alternating by index parity.
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
			view.setPadding(5, 5, 5, 0);
		else if(bindingSide) {
			// 右開き
			if(doubleSpread) {
				// 表紙 or 裏表紙
				if(index == 0 || index == 1)
					view.setPadding(10, 5, 10, 0);
				else {
					if(index % 2 != 0)
						// 右側
						view.setPadding(10, 5, 0, 0);
					else
						// 左側
						view.setPadding(0, 5, 10, 0);
				}
			} else {
				// 1ページごと
				if(index == 0)
					view.setPadding(10, 5, 10, 0);
				else if(index == adapter.getCount() - 1 && adapter.getCount() % 2 == 0)
					view.setPadding(10, 5, 10, 0);					
				else {
					if(index % 2 == 0)
						view.setPadding(10, 5, 0, 0);
					else
						view.setPadding(0, 5, 10, 0);
				}
			}
		} else {
			// 左開き
			if(doubleSpread) {
				// 表紙 or 裏表紙
				if(index == 0 || index == 1)
					view.setPadding(10, 5, 10, 0);
				else {
					if(index % 2 == 0)
						// 左側
						view.setPadding(10, 5, 0, 0);
					else
						// 右側
						view.setPadding(0, 5, 10, 0);
				}
			} else {
				// 1ページごと
				if(index == 0)
					view.setPadding(10, 5, 10, 0);
				else if(index == adapter.getCount() - 1 && adapter.getCount() % 2 == 0)
					view.setPadding(10, 5, 10, 0);
				else {
					if(index % 2 != 0)
						view.setPadding(10, 5, 0, 0);
					else
						view.setPadding(0, 5, 10, 0);
				}
			}
		}
		// The index is stored as the tag so that the click handler can read the page number back.
		view.setTag(index);
		view.setClickable(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int page = (Integer) view.getTag();
				// Taps do nothing until a listener is set. The listener is cast to ImageViewerAct
				// and asked to go from its current page to the tapped one, passing 2 when the
				// book's bundleId is "1" and 1 otherwise.
				if(listener != null) {
					((ImageViewerAct)listener).pageView.goToPage(
							((ImageViewerAct)listener).currentPage, 
							page, 
							((ImageViewerAct)listener).book.bundleId.equals("1") ? 2 : 1);
						
				}
			}
		});
		
		// 選択色付け
		int color;
		// Pages that are not highlighted get a fully transparent background, because the alpha of
		// "#00000000" is zero.
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
			color = index == currentPage ? Color.parseColor(highlightColor) : Color.parseColor("#00000000");
		else
			color = (index == currentPage || index == getPairedPage(currentPage)) ? Color.parseColor(highlightColor ) : Color.parseColor("#00000000");
		
		view.setBackgroundColor(color);
		
		return view;
	}
	
	/**
	 * Holds the selected page index, which createPageView reads for highlighting and the posted
	 * scroll reads when it runs.
	 */
	public int currentPage;
	/**
	 * Holds a Configuration orientation constant, set by setInitOrientation and updated by
	 * onConfigurationChanged.
	 */
	public int orientation;
	public Handler handler;
	
	public ImageViewerAct.PageAdapter adapter;
	public boolean measured = false;
	public PageSelectedListener listener = null;
	public HorizontalScrollView scrollView = null;
	public boolean bindingSide = true;
	/**
	 * Chooses both the pairing scheme in getPairedPage and the padding scheme in createPageView.
	 */
	public boolean doubleSpread = false;
	/**
	 * Parsed with Color.parseColor each time a thumbnail is created, so it must be a valid colour
	 * string.
	 */
	public String highlightColor = "#0099ff";
}
