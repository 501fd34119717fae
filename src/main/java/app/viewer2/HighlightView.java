/*
 * Overlay view that fills the tappable hotspots of the shown page, or page pair, and makes them
 * blink. startBlink checks off the main thread that the page images are present, then posts
 * blinkTask, which sets the blink repeat count from the highest section number among the page's
 * links and ad links. onDraw maps each hotspot to screen pixels through RectMapper using the
 * activity's image matrix and zoom. Ad links come from adByPage, keyed by page index, an
 * underscore and the widget id. The view starts hidden, and HighlightHider hides it again.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

import app.api.EditionDetail;
import app.api.HotspotLink;
import app.ads.InterstitialAdConfig;
import jp.co.norretra.norretra_shimbun.R;

public class HighlightView extends View {
	public ImageViewerAct activity=null;
	public Paint paint=new Paint();

	/**
	 * Runs on the activity handler and reads only the current page, even when two pages are drawn.
	 */
	public Runnable blinkTask=new Runnable() {

		@Override
		public void run() {


			clearAnimation();
			// section ends as the largest section value over the page's links and its ad units'
			// links, and stays 0 if there are none.
			int section=0;
			ArrayList<HotspotLink> hotspots=activity.book.items.get(activity.currentPage).links;
			if(hotspots!=null){
				for(int i=0;i<hotspots.size();i++){
					if(section<hotspots.get(i).section)section=hotspots.get(i).section;
				}
			}
			ArrayList<EditionDetail.AdWidget> widgets=activity.book.items.get(activity.currentPage).widgets;

			for(int i=0;i<widgets.size();i++){
				String areaId=widgets.get(i).widgetId;
				if(areaId==null)continue;
				// For example, page 4 with widget id w1 is looked up under the key "4_w1"; widgets
				// with no matching ad unit add nothing.
				if(activity.adByPage!=null && activity.adByPage.get(String.valueOf(activity.currentPage)+"_"+areaId)!=null) {

					for(int j=0;j<activity.adByPage.get(String.valueOf(activity.currentPage)+"_"+areaId).links.size();j++){
						if(section<activity.adByPage.get(String.valueOf(activity.currentPage)+"_"+areaId).links.get(j).section)
							section=activity.adByPage.get(String.valueOf(activity.currentPage)+"_"+areaId).links.get(j).section;
					}
				}
			}


			HighlightView.this.setVisibility(View.VISIBLE);
			// The repeat count is 5 when section is 0, otherwise 2*section-1; for example, section
			// 3 gives 5 and section 1 gives 1.
			int bc=section==0?5:section*2-1;
			if(bc<1)bc=1;
			Animation anim= AnimationUtils.loadAnimation(activity.getApplicationContext(),R.anim.blink);
			anim.setRepeatCount(bc);
			HighlightView.this.startAnimation(anim);
		}
	};

	/**
	 * The view starts GONE and becomes visible only when blinkTask runs.
	 */
	public HighlightView(Context context, ImageViewerAct activity) {
		super(context);
		setVisibility(View.GONE);
		this.activity=activity;
	}

	/**
	 * The check runs off the main thread, and the blink is posted only when the array has at least
	 * two flags and both imageMissing[0] and imageMissing[1] are false.
	 */
	public void startBlink(){
		(new Thread(new Runnable() {
			@Override
			public void run() {

				if(activity!=null &&
					activity.handler!=null &&
					activity.imageMissing!=null &&
					activity.imageMissing.length>=2 &&
					!activity.imageMissing[0] &&
					!activity.imageMissing[1]){

					activity.handler.post(blinkTask);
				}
			}
		})).start();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}


	/**
	 * With both widget and unit, hotspot bounds are read as ad-unit tiles inside the widget;
	 * otherwise they are read as page coordinates shifted right by leftPos. The default Paint
	 * style fills each rectangle.
	 */
	public final void drawHighlights(Canvas c,ArrayList<HotspotLink> hotspots,float leftPos,EditionDetail.AdWidget widget,InterstitialAdConfig.AdUnit unit){

		if(hotspots==null || hotspots.size()==0)return;

		float matrixValues[]=new float[9];
		activity.imageMatrix.getValues(matrixValues);
		for(int i=0;i<hotspots.size();++i){
			HotspotLink hotspot=hotspots.get(i);

			Rect r=widget!=null && unit!=null ? RectMapper.mapAreaRect(activity.imageMatrix,activity.zoom,hotspot,leftPos,widget,unit)
					: RectMapper.mapRect(activity.imageMatrix,activity.zoom,hotspot,leftPos);


			// A rect with left and bottom both 0, as RectMapper returns for a null matrix or
			// hotspot, is skipped, as is any hotspot whose isBordered is false.
			if((r.left!=0 || r.bottom!=0) && hotspot.isBordered){
				try {


					// Color.parseColor throws on a string it cannot read; the catch then skips
					// only that hotspot and the loop continues.
					paint.setColor(Color.parseColor(hotspot.color));
					c.drawRect(r, paint);

				}catch (Exception e){
					continue;
				}
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);



		// Portrait or landscape is judged from the activity's view size, not this view's own size.
		int pageW=activity.viewWidth;
		int pageH=activity.viewHeight;

		// When the view is taller than wide, only currentPage is drawn, at offset 0. Otherwise
		// two adjacent pages are drawn side by side.
		if(pageW < pageH){

			// If imageMissing[0] is set, no highlights are drawn for the single page.
			if(activity.imageMissing[0])return;
			ArrayList<HotspotLink> hotspots=activity.book.items.get(activity.currentPage).links;
			if(hotspots!=null)drawHighlights(canvas,hotspots,0,null,null);

			ArrayList<EditionDetail.AdWidget> widgets=activity.book.items.get(activity.currentPage).widgets;
			for(int i=0;i<widgets.size();i++) {
				String areaId = widgets.get(i).widgetId;
				if (areaId == null) continue;
				if (activity.adByPage != null && activity.adByPage.get(String.valueOf(activity.currentPage) + "_" + areaId) != null) {
					ArrayList<HotspotLink> adHotspots = activity.adByPage.get(String.valueOf(activity.currentPage) + "_" + areaId).links;
					drawHighlights(canvas, adHotspots, 0, widgets.get(i), activity.adByPage.get(String.valueOf(activity.currentPage) + "_" + areaId));
				}
			}

		}else{
			if(activity.imageMissing[0] || activity.imageMissing[1])return;

			// idxs holds the left and right page indices for the spread.
			int[] idxs = activity.getAdjacentIndices();

			for(int i=0;i<2;++i){

				// A negative index means there is no page on that side, so that side is skipped.
				if(idxs[i]<0)continue;
				float page_left=0;
				if(i==0){
					page_left=0;
				}else{
					// The right page is shifted by the width of currentPage, not by the width of
					// the page at idxs[1].
					page_left=activity.book.items.get(activity.currentPage).images.highRes.width;
				}


				// Both sides read links from their own page index, while the horizontal offset
				// comes from currentPage.
				ArrayList<HotspotLink> hotspots= activity.book.items.get(idxs[i]).links;

				activity.adByPage.get("");


				if(hotspots!=null)drawHighlights(canvas,hotspots,page_left,null,null);
				ArrayList<EditionDetail.AdWidget> widgets=activity.book.items.get(idxs[i]).widgets;

				// Ad links use the same "<page>_<widgetId>" key as blinkTask, but with this side's
				// page index.
				for(int j=0;j<widgets.size();j++) {
					String areaId = widgets.get(j).widgetId;
					if (areaId == null) continue;
					if (activity.adByPage != null && activity.adByPage.get(String.valueOf(idxs[i]) + "_" + areaId) != null) {
						ArrayList<HotspotLink> adHotspots = activity.adByPage.get(String.valueOf(idxs[i]) + "_" + areaId).links;
						drawHighlights(canvas, adHotspots, page_left, widgets.get(j), activity.adByPage.get(String.valueOf(idxs[i]) + "_" + areaId));
					}
				}



			}


		}

	}
}
