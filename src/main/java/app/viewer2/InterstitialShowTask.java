package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import app.ads.InterstitialAdConfig;
import jp.co.norretra.norretra_shimbun.R;

/**
 * インタースティシャルの表示処理
 */
public class InterstitialShowTask implements Runnable{

	public final ImageViewerAct viewer;
	public final InterstitialAdConfig.AdUnit data;
	
	/**
	 * Only adType 1, an image file saved at data.localPath, can be shown. For null data, other types or a
	 * failed decode, the interstitial root view is removed instead.
	 */
	@Override
	public void run() {
		boolean isAdShown = false;
		InterstitialView adView = new InterstitialView(
			viewer.getApplicationContext(), viewer.viewWidth, viewer.viewHeight,
			viewer.pageContainer, viewer.handler, viewer);
		adView.page = data;
		if(data != null) {
			if(data.adType.equals("1")) {
				Bitmap image = null;
				BitmapFactory.Options options = null;
				try {
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(data.localPath, options);
					// A width of at least viewWidth / 2 decodes at half size with scale 0.5;
					// anything narrower stays full size with scale 1.0.
					if(options.outWidth >= adView.viewWidth / 2) {
						options.inSampleSize = 2;
						data.scale = 0.5f;
					} else {
						options.inSampleSize = 1;
						data.scale = 1.0f;
					}
					options.inJustDecodeBounds = false;
					image = BitmapFactory.decodeFile(data.localPath, options);
					if(image != null) {
						data.imageWidth = image.getWidth();
						data.imageHeight = image.getHeight();
					}
				} catch(Exception e) {
					// An Exception deletes the image file. Other Throwables keep the file and
					// leave the ad unshown.
					new File(data.localPath).delete();
				} catch(Throwable e) {
					
				}
				if(image != null && !image.isRecycled()) {
					ImageView imageView = (ImageView)adView.root.findViewById(R.id.interstitial_image_view);
					imageView.setImageBitmap(image);
					adView.pageWidth = image.getWidth();
					adView.pageHeight = image.getHeight();
					FrameLayout parent = (FrameLayout)adView.root.findViewById(R.id.interstitial_frame);
					adView.overlay = adView.new InterstitialOverlay(adView.context);
					parent.addView(adView.overlay);
					imageView.setOnTouchListener(adView);
					// The overlay is updated from its own thread.
					new Thread(new BlinkStarter(adView.overlay)).start();
					isAdShown = true;
				}
			}
			if(isAdShown) {
				long millisec = 10000L;	// デフォルトは10秒
				try {
					// The value is in seconds: 15 gives 15000 ms. A missing or non-numeric
					// value keeps the 10-second default.
					millisec = Long.parseLong(data.viewSeconds) * 1000L;
				} catch(Exception e) {};
				adView.handler.postDelayed(adView.hideTask, millisec);
			}
		}
		if(isAdShown) {
			// animating is set only when the ad is actually shown.
			viewer.animating = true;
		} else {
			viewer.pageContainer.removeView(viewer.pageContainer.findViewById(R.id.interstitial_root));
		}
	}
	
	public InterstitialShowTask(ImageViewerAct viewer, InterstitialAdConfig.AdUnit data) {
		this.viewer = viewer;
		this.data = data;
	}
}
