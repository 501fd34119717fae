/*
 * Shows one saved scrap's image full screen and lets the user drag, fling, pinch-zoom and
 * double-tap-zoom it. onCreate looks up the record whose id arrives in the intent, builds the
 * custom view and starts a background task that downloads the file if it is absent and decodes it.
 * onTouch turns touch events into shared fields (scale, pivot, velocities, touchMode) and either
 * calls translate directly or queues the view's run on a single-thread executor for zoom and fling
 * animation. translate rebuilds the matrix from those fields and clamps the offsets, and onDraw
 * paints the bitmap through that matrix. Both the UI thread and the executor thread read and write
 * these plain fields.
 */
package jp.co.norretra.norretra_shimbun.scrap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.scrap.ScrapData;
import app.scrap.ScrapDatabase;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.device.ScreenUtil;
import app.image.BitmapDecoder;
import jp.co.norretra.norretra_shimbun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class ScrapImageAct extends BaseActivity implements OnGestureListener, OnTouchListener {
	/** ビットマップ描画用 */
	public Paint bitmapPaint;
	/** アプリケーションコンテキスト */
	public Context appContext;
	public static final int NO_VALUE = 0;
	/** 画像表示View */
	public ZoomListener zoomView;
	/** フリックジェスチャ用 感受性の値 小さいほど敏感になる*/
	public int flingDivisor = 200;
	/** 半透明塗りつぶし用 */
	public Paint overlayPaint;
	/** ジェスチャ操作制御*/
	public GestureDetector gestureDetector;
	/** 黒色描画用 */
	public Paint blackPaint;
	/** 明色描画用 */
	public Paint lightPaint;
	/** 画像View格納用 */
	public FrameLayout container;
	/** アニメーション実行用 */
	public ExecutorService executor = Executors.newSingleThreadExecutor();
	/** アニメーション種別 (1:ズーム 2:フリック) */
	public byte animMode;
	/** フリック中判定 */
	public boolean flinging;
	/** 初回レイアウト判定 */
	public boolean firstLayout = true;
	/** 描画中判定 */
	public boolean drawing = false;
	/** タッチ位置 */
	public int rawX;
	/** タッチ位置 */
	public int rawY;
	/** 前回タッチ位置 */
	public float lastX;
	/** 前回タッチ位置 */
	public float lastY;
	/**
	 * Per-frame horizontal shift during a fling. onFling sets it from the gesture velocity, run()
	 * decays it by 0.97 each frame, and translate zeroes it when it clamps at an edge.
	 */
	public float velocityX;
	/** フリック補正値 */
	public float velocityY;
	/**
	 * Raw touch position at ACTION_DOWN, kept so onTouch can measure whether the finger has moved
	 * more than 10 px and so started a drag.
	 */
	public float downX;
	public float downY;
	/** ズーム係数 */
	public float scale = 1f;
	/** ズーム軸 */
	public float pivotX = 0f;
	/** ズーム軸 */
	public float pivotY = 0f;
	/** 最小ズーム倍率 */
	public float[] scaleLimits = {1};
	/** 前回のピンチ間距離 */
	public float lastSpan = 1f;
	/** タップ回数 */
	public int tapCount = 0;
	/** ズーム中判定 */
	public boolean zooming;
	/** リサイズ中判定 */
	public boolean resizing;
	/** スクラップID */
	public String scrapId;
	/** キーボード状態取得 */
	public int lastKeyboardState;
	/** タッチダウン時刻 */
	public long downTime;
	/** 前回タップ時刻 */
	public long lastTapTime;
	/** タッチ処理状態 (0:タッチ開始 1:ピンチ 2:ドラッグ 3:操作終了) */
	public int touchMode;
	/** ジェスチャ処理ロック */
	public boolean gestureLocked;
	/** 読み込みビットマップ */
	public Bitmap bitmap;
	/** ズーム変形マトリクス */
	public Matrix matrix = new Matrix();
	/** ステータスバー高さ */
	public float statusBarHeight;
	/** イメージ読み込み制御 */
	public ImageLoadTask imageLoadTask;
	/** スクラップレコード */
	public ScrapData scrapData;
	/** プログレスバー */
	public ProgressBar pb;
	/** スクリーン幅 */
	public int screenWidth;
	/** スクリーン高 */
	public int screenHeight;
	/** 原大押下時位置依存ズーム */
	public boolean pointerZoom;
	/** ズーム時アニメーション */
	public boolean animateZoom;
	/** ビットマップフィルタ有効 */
	public boolean filterEnabled = true;
	/** イメージ幅 */
	public int imageWidth;
	/** イメージ高 */
	public int imageHeight;
	
	/**
	 * Any missing or non-numeric id, or no matching row, calls finish() and returns before views
	 * are filled or the load starts. finish() copes with imageLoadTask and bitmap both still null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();
		gestureDetector = new GestureDetector(appContext, this);
		Intent intent = getIntent();
		// Falls back to 50 when the extra is absent. It is subtracted from the raw tap Y so a
		// double-tap pivot is in view coordinates.
		statusBarHeight = intent.getFloatExtra("statusBarHeight", 50);

		// 画面サイズ取得
		Display display = getWindowManager().getDefaultDisplay();
		// These are the display size for now. onSizeChanged later replaces them with the view's
		// real size.
		Point displaySize = new Point();
		display.getSize(displaySize);
		screenWidth = displaySize.x;
		screenHeight = displaySize.y;

		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_scrap_image_view);

		scrapId = getIntent().getStringExtra("scrapId");
		if (scrapId == null) {
			finish();
			return;
		}
		long dataId;
		try {
			// Trimming lets " 42 " parse as 42, while text such as "abc" closes the screen.
			dataId = Long.parseLong(scrapId.trim());
		} catch (NumberFormatException e) {
			finish();
			return;
		}

		// Font Auesome Init
		final Typeface font = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");
		final TextView leftBtn = (TextView) findViewById(R.id.home_scrapimage_toolbar_button_left);
		leftBtn.setTypeface(font);
		leftBtn.setClickable(true);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.stay,
						R.anim.slide_out_to_right);
			}
		});

		// Because dataId is a parsed long, the formatted query holds only its decimal digits. Only
		// the first returned row is used.
		ScrapDatabase database = new ScrapDatabase(
				getApplicationContext(), "scrap_data", null, 5);
		ArrayList<ScrapData> rows = database
				.toList(
						database.select(String.format(
								"select * from %s where %s = %d",
								"tbl_scrap_data", "data_id", dataId)));
		// A scrap deleted since its id was handed over has no record to show, so the screen closes.
		if (rows.isEmpty()) {
			finish();
			return;
		}
		scrapData = rows.get(0);

		// pointerZoom makes a double tap zoom around the tapped point rather than the screen
		// centre. animateZoom steps that zoom over frames instead of jumping.
		pointerZoom = true;
		animateZoom = true;

		LinearLayout back = (LinearLayout) findViewById(R.id.scrap_image_back_layout);
		container = new FrameLayout(appContext);

		// The activity is passed as the view's touch listener, so all touches on the image reach
		// onTouch.
		zoomView = new ZoomView(appContext, this);
		container.addView((View) zoomView);
		back.addView(container);

		// The matrix starts at scale 1 with no offset. translate reads its current scale to work
		// out the relative rescale it applies.
		matrix.setScale(scale, scale, 0f, 0f);
		TextView mediaName = (TextView) findViewById(R.id.scrap_image_medianame_text);
		mediaName.setText(scrapData.mediaName);
		TextView contentName = (TextView) findViewById(R.id.scrap_image_contentname_text);
		contentName.setText(scrapData.contentName);
		TextView menName = (TextView) findViewById(R.id.scrap_image_menname_text);
		menName.setText(scrapData.title);
		TextView copyright = (TextView) findViewById(R.id.scrap_image_copywrite_text);
		copyright.setText("Copyright \u00a9Example Press.");

		// copyright修正
		int width = ScreenUtil.getScreenMinSide(getApplicationContext());
		if (width <= 600) {
			copyright.setTextSize(10);
		}

		// The spinner sits centred over the image view inside the same frame. onPostExecute hides
		// it whether the load succeeds or fails.
		pb = new ProgressBar(getApplicationContext());
		pb.setLayoutParams(new android.widget.FrameLayout.LayoutParams(50, 50,
				Gravity.CENTER));
		pb.setVisibility(View.VISIBLE);
		container.addView(pb);

		bitmap = null;
		((ZoomView) zoomView).translate(0, 0);
		imageLoadTask = new ImageLoadTask();
		// The local path goes in as filepaths[0] and the download URL as filepaths[1].
		imageLoadTask.execute(scrapData.imagePath, scrapData.imageUrl);

	}

	/**
	 * 画像の取得と読み込みのためのAsyncTask
	 * 
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Runs off the UI thread. It returns null when the file is missing and there is no
		 * network, when the download throws, when the task is cancelled, or when decoding fails.
		 * On success it also writes imageWidth, imageHeight, scaleLimits and scale, which the UI
		 * thread then reads.
		 */
		@Override
		public Bitmap doInBackground(String... filepaths) {
			Bitmap img = null;

			// ファイルがない場合は、ダウンロードを優先する
			if (!new File(filepaths[0]).exists()) {
				// ネットワーク未接続の場合は処理終了。
				if (!HttpUtil
						.isNetworkConnected(ScrapImageAct.this.getApplicationContext())) {
					return img;
				}
				// config comes from BaseActivity. Any exception from the download ends the task
				// with null, which leads to the not-downloaded toast when a URL is set.
				try {
					FileUtil
							.downloadFile(
									ScrapImageAct.this.getApplicationContext(),
									filepaths[1], filepaths[0],
									ScrapImageAct.this.config.appName);
				} catch (Exception e) {
					return img;
				}
			}

			// ファイルからの読み込み
			int sampling = 1;
			BitmapFactory.Options bfo = new BitmapFactory.Options();

			// There are up to 15 decode attempts: attempts 0–5 use sample size 1, 6–10 use 2, and
			// 11–14 use 4. Only a non-Exception Throwable such as an out-of-memory error loops
			// again.
			for (int i = 0; i < 15; i++) {

				// キャンセル確認
				if (this.isCancelled()) {
					return img;
				}

				// ロード失敗回数に応じてサンプリングサイズを変更
				if (i > 10) {
					sampling = 4;
				} else if (i > 5) {
					sampling = 2;
				} else {
					sampling = 1;
				}
				bfo.inSampleSize = sampling;

				try {
					// ファイルから読み込む
					img = BitmapDecoder
							.decode(scrapData.imagePath, bfo);
					// 読み込めない場合はファイルを削除して終了
					if (img == null) {
						new File(scrapData.imagePath).delete();
						return img;
					}
				} catch (Exception e) {
					// After the file is deleted, control falls through to the break with img still
					// null, so the loop ends without another attempt.
					new File(scrapData.imagePath).delete();

				} catch (Throwable t) {
					// メモリ不足時は解放して再試行
					System.gc();
					try {
						// Waits half a second after requesting garbage collection before trying
						// again, possibly at a larger sample size.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					continue;
				}
				break;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				;
			}

			// 画像幅高取得
			if (img != null) {
				imageWidth = img.getWidth();
				imageHeight = img.getHeight();
			}
			// Sets the fit scale and starts the image at it, so the whole image is visible. For
			// example, a 1080×1920 view and a 2160×3000 image give min(0.5, 1820/3000≈0.607) =
			// 0.5.
			computeScaleLimits();
			scale = scaleLimits[0];

			return img;
		}

		/**
		 * Runs on the UI thread. A null result shows the low-memory message when there is no URL,
		 * otherwise the not-downloaded message. A good bitmap is drawn after a centring translate.
		 */
		@Override
		public void onPostExecute(Bitmap result) {
			bitmap = result;
			if (bitmap == null || bitmap.isRecycled()) {
				pb.setVisibility(View.GONE);

				if (scrapData.imageUrl == null || scrapData.imageUrl.equals("")) {
					Toast toast = Toast.makeText(
							ScrapImageAct.this.getApplicationContext(),
							getString(R.string.scrap_image_error_low_memory_message),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(
							ScrapImageAct.this.getApplicationContext(),
							getString(R.string.scrap_image_error_file_not_downloaded_message),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}

			else if (!bitmap.isRecycled()) {

				// 画像が大きすぎる際にGPUレンダリングOFF
				if (imageWidth > 2048 || imageHeight > 2048) {
					((View) zoomView)
							.setLayerType(
									android.view.View.LAYER_TYPE_SOFTWARE,
									null);
				}

				try {
					// With resizing set, translate applies horizontal clamping and centring. The
					// flag is cleared again straight after.
					resizing = true;
					((ZoomView) zoomView).translate(0, 0);
					resizing = false;
				} catch (Exception e) {
					;
				}
				pb.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Marker type for the zoomView field. Code casts the field to ZoomView wherever it needs
	 * translate or run.
	 */
	public interface ZoomListener {
	}
	
	/**
	 * 画像表示View
	 *
	 */
	public class ZoomView extends View implements ZoomListener, Runnable {

		/** 初回描画フラグ */
		public boolean firstFrame = true;

		/**
		 * Creates the activity's shared paints, so bitmapPaint and the others stay null until this
		 * view exists. It resets the animation flags, defaults animMode to fling, and routes
		 * touches to the given listener.
		 */
		public ZoomView(Context context, OnTouchListener listener) {
			super(context);
			setFocusable(true);
			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			overlayPaint = new Paint();
			overlayPaint.setStyle(Style.FILL);
			overlayPaint.setColor(Color.argb(150, 50, 50, 50));
			blackPaint = new Paint();
			blackPaint.setColor(Color.BLACK);
			lightPaint = new Paint();
			lightPaint.setARGB(240, 235, 235, 235);
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inPurgeable = true;
			flinging = false;
			zooming = false;
			resizing = false;
			gestureLocked = false;
			animMode = 2;
			setOnTouchListener(listener);
		}

		/**
		 * The drawing flag is raised for the duration so onSizeChanged can wait on it. The first
		 * frame, and any frame without a bitmap, only fills the background. Later frames fill it,
		 * apply the matrix and draw the bitmap at its origin.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawing = true;
			float[] f = new float[9];
			matrix.getValues(f);

			float drawOffsetX = f[Matrix.MTRANS_X];
			float drawOffsetY = f[Matrix.MTRANS_Y];

			if (bitmap == null || firstFrame) {
				canvas.drawColor(getResources().getColor(R.color.scrap_image_backgraound));
				firstFrame = false;
			} else {
				canvas.save();
				// These branches cover when the image's left edge is right of the view's left, or
				// its right edge is left of the view's right. In those cases the background is
				// filled unless a zoom, fling or resize is running.
				if (drawOffsetX > 0) {
					if (!zooming && !flinging && !resizing) {
						canvas.drawColor(getResources().getColor(
								R.color.scrap_image_backgraound));
					}
				} else if (drawOffsetX < (-imageWidth * scale + screenWidth)) {
					if (!zooming && !flinging && !resizing) {
						canvas.drawColor(getResources().getColor(
								R.color.scrap_image_backgraound));
					}
				}
				canvas.drawColor(getResources().getColor(R.color.scrap_image_backgraound));
				canvas.concat(matrix);
				if (bitmap != null && bitmapPaint != null) {
					canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
				}
				canvas.restore();
			}
			drawing = false;
		}

		/**
		 * 画像表示サイズ変更時
		 */
		@Override
		public void onSizeChanged(int newWidth, int newHeight, int oldWidth,
				int oldHeight) {
			// Without a bitmap only the size is stored, which computeScaleLimits in the load task
			// then uses. With a bitmap it waits while drawing is set, at most ten 300 ms sleeps,
			// then recomputes the fit scale and re-clamps.
			super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

			// 画像がない場合はサイズのみ保持
			if (bitmap == null) {
				screenHeight = newHeight;
				screenWidth = newWidth;
			} else {
				// 描画中は終了を待つ
				int count = 1;
				while (drawing && count <= 10) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					count++;
				}

				screenHeight = newHeight;
				screenWidth = newWidth;
				// Records whether the image sat at fit scale before the limits change, so a fitted
				// image stays fitted at the new fit scale after rotation.
				boolean minimumFlag = (scale <= scaleLimits[0]);
				computeScaleLimits();
				// The first layout after the image exists forces the fit scale, overriding any
				// earlier value.
				if (firstLayout) {
					firstLayout = false;
					scale = scaleLimits[0];
				}

				resizing = true;
				velocityX = 0f;
				velocityY = 0f;

				float[] f = new float[9];
				matrix.getValues(f);

				if (minimumFlag) {
					scale = scaleLimits[0];
				}
				if (scale < scaleLimits[0]) {
					scale = scaleLimits[0];
				}
				touchMode = 0;
				translate(0, 0);
				invalidate();
				resizing = false;
			}
		}

		/**
		 * Runs on the single-thread executor, so a zoom and a fling never overlap but queue behind
		 * each other. Bitmap filtering is off while animating and is restored to filterEnabled
		 * afterwards.
		 */
		@Override
		/**
		 * ズーム・フリックのアニメーション
		 */
		public void run() {

			switch (animMode) {
				// ダブルタップズーム
				case 1 : {
					bitmapPaint.setFilterBitmap(false);
					float scaleStart = scale;
					float scaleEnd = 0f;
					float scaleFactor = 0f;
					int scaleDirection = 1;
					int scaleRepeat = 12;
					float scaleInterval = 0f;
					if (!zooming) {

						zooming = true;
						// 最小倍率と2倍を切り替える
						scaleEnd = (float) ((scale >= scaleLimits[0] * 2)
								? scaleLimits[0]
								: scaleLimits[0] * 2);
						// タップ位置を中心にズーム
						pivotX = rawX;
						pivotY = rawY - statusBarHeight;

						if (scaleStart <= scaleEnd) {
							scaleFactor = (scaleEnd - scaleStart) / scaleRepeat;
							scaleDirection = 1;
						} else {
							scaleFactor = (scaleStart - scaleEnd) / scaleRepeat;
							scaleDirection = -1;
						}
						scaleInterval = scaleFactor * scaleDirection;

						// ズーム
						if (animateZoom) {
							while (true) {
								scale += scaleInterval;
								translate(0, 0);
								try {
									Thread.sleep(16);
								} catch (InterruptedException e) {
								}
								if (scaleStart <= scaleEnd
										? (scaleEnd < (scale + scaleInterval))
										: (scaleEnd > (scale + scaleInterval))) {
									break;
								}
							}
						} else {
							scale = scaleEnd;
							translate(0, 0);
						}

						// 最終倍率に合わせる
						scale = scaleEnd;
						translate(0, 0);
						zooming = false;
					}

					// Releases the lock that the double-tap branch of onTouch set. It is released
					// even when the zoom was skipped because another was running.
					gestureLocked = false;
					bitmapPaint.setFilterBitmap(filterEnabled);
					translate(0, 0);
				}
					break;
				// フリック
				case 2 : {
					bitmapPaint.setFilterBitmap(false);
					flinging = true;
					while (!(velocityX == 0f && velocityY == 0f) && flinging) {
						velocityX *= 0.97f;
						velocityY *= 0.97f;
						if (Math.abs(velocityX) < 0.25f) {
							velocityX = 0f;
						}
						if (Math.abs(velocityY) < 0.25f) {
							velocityY = 0f;
						}
						translate(velocityX, velocityY);
						try {
							Thread.sleep(16);
						} catch (InterruptedException e) {
						}
					}
					bitmapPaint.setFilterBitmap(filterEnabled);
					// flinging is still true here, so this final translate applies horizontal
					// clamping and centring. This is what snaps a dragged image back in bounds
					// after release.
					translate(0, 0);
					flinging = false;
				}
					break;
			}
		}

		/**
		 * Converts the pivot into image coordinates using the X scale for both axes. It prescales
		 * by new/old scale around that point, and divides the shift by scale so x and y stay in
		 * screen pixels. For example, old 0.5 and new 1.0 give preScale(2, 2, cx, cy).
		 */
		public void translate(float x, float y) {
			ScrapImageAct act = ScrapImageAct.this;

			float[] f = new float[9];
			act.matrix.getValues(f);
			float dx = x;
			float dy = y;

			float cx = (act.pivotX - f[Matrix.MTRANS_X]) / f[Matrix.MSCALE_X];
			float cy = (act.pivotY - f[Matrix.MTRANS_Y]) / f[Matrix.MSCALE_X];

			// 倍率変更と移動
			act.matrix.preScale(act.scale / f[Matrix.MSCALE_X], act.scale
					/ f[Matrix.MSCALE_Y], cx, cy);
			act.matrix.preTranslate(dx / act.scale, dy / act.scale);

			act.matrix.getValues(f);

			// 左端
			if (f[Matrix.MTRANS_X] > 0) {
				// Left and right limits apply only during zoom, fling or resize, so a live drag
				// can pull the image past the sides.
				if (act.zooming || act.flinging || act.resizing) {
					f[Matrix.MTRANS_X] = 0;
					act.velocityX = 0;
				}
			}
			// 右端
			else if (f[Matrix.MTRANS_X] < -act.imageWidth * act.scale
					+ act.screenWidth) {
				if (act.zooming || act.flinging || act.resizing) {
					f[Matrix.MTRANS_X] = -act.imageWidth * act.scale
							+ act.screenWidth;
					act.velocityX = 0;
				}
			}
			// 上端
			if (f[Matrix.MTRANS_Y] > 50) {
				f[Matrix.MTRANS_Y] = 50;
				act.velocityY = 0;
			}
			// 下端
			else if (f[Matrix.MTRANS_Y] < -act.imageHeight * act.scale
					+ act.screenHeight - 50) {
				f[Matrix.MTRANS_Y] = -act.imageHeight * act.scale + act.screenHeight
						- 50;
				act.velocityY = 0;
			}

			// 画像が画面より小さい場合は中央に表示
			// 左右
			float sx = (float) (act.imageWidth) * act.scale;
			float cw = (float) (act.screenWidth);
			// An image narrower than the view is centred horizontally only under the same flags.
			// An image shorter than the view is always centred vertically.
			if (sx <= cw && (act.zooming || act.flinging || act.resizing)) {
				f[Matrix.MTRANS_X] = (cw - sx) / 2;
			}
			// 上下
			float sw = (float) (act.imageHeight) * act.scale;
			float sp = (float) (act.screenHeight);
			if (sw <= sp) {
				f[Matrix.MTRANS_Y] = (sp - sw) / 2;
			}
			act.matrix.setValues(f);

			// postInvalidate is used because translate is also called from the executor thread.
			postInvalidate();
		}

	}

	/**
	 * The gesture detector goes first so that onFling sets the velocities before the ACTION_UP
	 * branch queues the fling. While a double-tap zoom is locked or running, events are consumed
	 * without further handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent e) {
		gestureDetector.onTouchEvent(e);
		if (gestureLocked || zooming) {
			return true;
		}

		int action = e.getAction();
		rawX = (int) e.getRawX();
		rawY = (int) e.getRawY();
		switch (action) {
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_POINTER_UP :
			case MotionEvent.ACTION_POINTER_2_UP :
			case MotionEvent.ACTION_POINTER_3_UP : {
				// A release within 200 ms of the press, with no drag or pinch, counts as a tap.
				// Taps less than 300 ms apart accumulate, so an up at 1000 after a tap at 800
				// makes tapCount 2 and starts the zoom.
				long upTime = System.currentTimeMillis();
				// ダブルタップ操作
				if (upTime - downTime < 200) {
					if (touchMode == 0) {
						if (upTime - lastTapTime < 300) {
							tapCount++;
						} else {
							tapCount = 1;
						}
						lastTapTime = upTime;
						touchMode = 3;
						if (tapCount >= 2) {
							gestureLocked = true;
							// 位置依存ズームでない場合は画面中央を基準にする
							if (!pointerZoom) {
								rawX = screenWidth / 2;
								rawY = screenHeight / 2;
							}
							animMode = 1;
							executor.execute((ZoomView) zoomView);
							tapCount = 0;
						}
					}
				}
				// フリック操作
				if (touchMode != 3) {
					animMode = 2;
					executor.execute((ZoomView) zoomView);
					touchMode = 3;
				}
				break;
			}
			case MotionEvent.ACTION_DOWN : {
				// Clearing flinging makes any running fling loop stop on its next check.
				downTime = System.currentTimeMillis();
				downX = rawX;
				downY = rawY;
				lastX = rawX;
				lastY = rawY;
				touchMode = 0;
				flinging = false;
				velocityX = 0;
				velocityY = 0;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN :
			case MotionEvent.ACTION_POINTER_2_DOWN :
			case MotionEvent.ACTION_POINTER_3_DOWN : {
				// Records the starting finger span. A later move then scales by the span ratio,
				// unless this gesture has already ended.
				lastSpan = pinchDistance(e);
				if (touchMode != 3) {
					touchMode = 1;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE : {
				// 操作終了後は無視
				if (touchMode == 3) {
					break;
				}

				// ドラッグ開始判定
				if (touchMode == 0) {
					// Movement counts as a drag only beyond 10 px straight-line distance from the
					// press. A move of (6, 8) is exactly 10 and does not count.
					float distance = (float) Math.sqrt((float) (Math.pow((double) (rawX
							- downX), 2) + Math
							.pow((double) (rawY - downY), 2)));
					// 10pxを超えたらドラッグとする
					if (distance > 10) {
						((ZoomView) zoomView).translate(rawX - lastX, rawY - lastY);
						touchMode = 2;
					}
				} else if (touchMode == 2) {
					((ZoomView) zoomView).translate(rawX - lastX, rawY - lastY);
				}
				// ピンチズーム
				else if (touchMode == 1) {
					// Pinch pivots at the fingers' midpoint in view coordinates. Spans of 20 px or
					// less are ignored. Scale is multiplied by span/lastSpan and kept between fit
					// and 8× fit, so at fit 0.5 a span going from 200 to 300 gives 0.75.
					float span = pinchDistance(e);
					PointF center = new PointF();
					center.set((e.getX(0) + e.getX(1)) / 2,
							(e.getY(0) + e.getY(1)) / 2);
					// Setting zooming here makes translate clamp and centre horizontally during
					// the pinch.
					zooming = true;
					if (span > 20) {
						pivotX = center.x;
						pivotY = center.y;
						scale *= span / lastSpan;
						lastSpan = span;
						if (scale > scaleLimits[0] * 8f) {
							scale = scaleLimits[0] * 8f;
						} else if (scale < scaleLimits[0]) {
							scale = scaleLimits[0];
						}
						((ZoomView) zoomView).translate(0, 0);
					}
					zooming = false;
				}
				// Updated after every move, so each drag translate moves by the change since the
				// previous event.
				lastX = rawX;
				lastY = rawY;
				break;
			}
		}
		return true;
	}

	/**
	 * 2本の指の間の距離
	 * 
	 * @param e
	 * @return
	 */
	public final float pinchDistance(MotionEvent e) {
		// Reads pointers 0 and 1, so the event must carry at least two pointers.
		float x = e.getX(1) - e.getX(0);
		float y = e.getY(1) - e.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Converts px/s into per-frame pixels: 2000 px/s / 200 × 4 gives 40. A smaller flingDivisor
	 * gives faster flings.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velX,
			float velY) {
		velocityX = (velX / flingDivisor) * 4;
		velocityY = (velY / flingDivisor) * 4;
		return false;
	}

	@Override
	public void onDestroy() {
		// shutdown lets an already queued animation finish but accepts no new ones.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void finish() {
		if (imageLoadTask != null) {
			imageLoadTask.cancel(true);
		}

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
		super.finish();
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * 画面に収まる最小ズーム倍率の算出
	 */
	public void computeScaleLimits() {
		// Fit scale is min(1, width ratio, (height − 100)/imageHeight), so small images are never
		// enlarged. While no image has been decoded and the screen size is positive, both ratios
		// are infinite and the limit stays 1.
		scaleLimits = new float[1];
		scaleLimits[0] = 1;
		float widthRatio = (float) screenWidth / (float) imageWidth;
		float heightRatio = (float) (screenHeight - 100)
				/ (float) imageHeight;
		if (scaleLimits[0] > Math.min(widthRatio, heightRatio)) {
			scaleLimits[0] = Math.min(widthRatio, heightRatio);
		}
	}

	/**
	 * 構成変更時の対応
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On two specific models, a change from keyboard hidden to shown re-sets the image
		// container as the content. The state is stored after every change, and because it starts
		// at 0, the first change only records it.
		super.onConfigurationChanged(newConfig);
		// 特定機種でハードキーボードを開いた時に画面を再設定する
		if (Build.MODEL.equals("IS01") || Build.MODEL.equals("SH-10B")) {
			if (lastKeyboardState == Configuration.HARDKEYBOARDHIDDEN_YES &&
					newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				setContentView(container);
			}
		}
		lastKeyboardState = newConfig.hardKeyboardHidden;
	}

	/**
	 * Back closes the screen with the same slide-out animation as the toolbar button. Other keys
	 * get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

}
