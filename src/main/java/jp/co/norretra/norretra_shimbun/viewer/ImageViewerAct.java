/*
 * Activity that shows one newspaper edition and downloads its page images while it is being read.
 * onCreate reads the intent extras and the saved edition JSON, builds the ContentCache, the bars
 * and the menu, and starts a thread that queues downloads and loads the ad config before posting
 * showAds back to the UI handler. ContentService's worker thread fetches files one at a time.
 * PageEventListener checks each file under the bookReader lock, then posts progress and redraws.
 * Page turns and size changes move currentPage to the start of its spread, and getAdjacentIndices
 * maps it to left and right slots. PageView draws those slots through imageMatrix's translation
 * and zoom, layering 4×4 tiles decoded on a single background thread, and onReadStop logs reading
 * time and the visible area before each page change or close.
 */
package jp.co.norretra.norretra_shimbun.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ad.log.AdLogUploader;
import app.ad.log.AppDbHelper;
import app.ad.log.HeatmapRecord;
import app.ads.InterstitialAdConfig;
import app.api.ContentIndex;
import app.api.ContentLoader;
import app.api.EditionDetail;
import app.api.HotspotLink;
import app.base.PendingIntentQueue;
import app.content.cache.ContentCache;
import app.content.cache.DownloadItem;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.hash.HeatmapStore;
import app.scrap.ScrapData;
import app.scrap.ScrapDatabase;
import app.topix.TopixDownloadChecker;
import app.attribute.UserInfo;
import app.viewer.AlertDialogRunnable;
import app.viewer.PageGridFragment;
import app.viewer.ProgressUpdater;
import app.viewer.ViewerBarClickListener;
import app.viewer.ViewerCloseClickListener;
import app.viewer.ViewerAttributeDialogListener;
import app.viewer.ViewerAgreementCallback;
import app.viewer.ViewerHomeClickListener;
import app.viewer.ViewerMenuClickListener;
import app.viewer.ViewerNextClickListener;
import app.viewer.ViewerPrevClickListener;
import app.viewer.ViewerResetClickListener;
import app.viewer.ViewerPurchaseHelper;
import app.viewer.ViewerGridClickListener;
import app.viewer2.AgreementPrefs;
import app.viewer2.BitmapLruCache;
import app.viewer2.ContentLoadTask;
import app.viewer2.ContentsCleanupActivity;
import app.viewer2.HighlightView;
import app.viewer2.InterstitialShowTask;
import app.viewer2.PageBitmapLoader;
import app.viewer2.RectMapper;
import app.viewer2.AdLogUploadTask;
import app.viewer2.ViewerSetupTask;
import jp.co.norretra.norretra_shimbun.PageListView;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.WebSiteAct;
import jp.co.norretra.norretra_shimbun.home.BacknumberAct;
import jp.renrerel.viewer.menu.MenuView;
import jp.renrerel.viewer.viewer.MoviePlayerAct;
import jp.renrerel.viewer.viewer.ToolBarBase;

/**
 * 紙面ビューア。ページの表示（縦は1ページ、横は見開き）、ページめくり、拡大・移動、
 * ページ一覧、ページ画像のダウンロードを行う。
 */
public class ImageViewerAct extends ContentsCleanupActivity implements PageListView.PageSelectedListener {

	/** 購入が終わったときの通知 */
	public interface PurchaseResultListener {
		/**
		 * Reached through ViewerPurchaseHelper's dialog listener when the dialog reports a
		 * purchase.
		 */
		void onPurchased();
	}

	/** ダブルタップで拡大する倍率（設定 tap_zoom_scale2） */
	private static final float[] TAP_ZOOM_SCALES = { 1.5f, 2f, 2.5f, 3f, 4f };
	/** 拡大時の移動の速さ（設定 zoom_scroll_speed2） */
	private static final float[] SCROLL_SPEEDS = { 0.5f, 0.75f, 1f, 1.5f, 2f };

	// 紙面
	public EditionDetail book;
	/**
	 * Article index, loaded only when the edition has an article index URL. It stays null
	 * otherwise, and then saveArticleScrap does nothing.
	 */
	public ContentIndex contentInfo;
	/**
	 * Tracks which image files are present (primaryDone, secondaryDone, thumbDone). Its monitor is
	 * the lock for every file check, progress report and forceAll change.
	 */
	public ContentCache bookReader;
	/**
	 * Directory of the edition's downloaded files; images and movies are read from basePath +
	 * "idt/".
	 */
	public String basePath;
	/**
	 * True when paid pages are downloaded too. It is set at start from the subscription status and
	 * again after a purchase; while it is false, showing a paid page opens the purchase dialog.
	 */
	public boolean forceAll;
	public boolean hasBacknumber;
	public boolean canScrapMedia;
	public String scrapType;

	// 表示
	public Context appContext;
	public Context viewContext;
	public FrameLayout pageContainer;
	public PageView pageView;
	public HighlightView highlightView;
	/**
	 * Index into book.items. Page turns and size changes set it to the first page of its spread.
	 */
	public int currentPage;
	/**
	 * Size of the page view, 0 until PageView's first onSizeChanged. Fitting, drawing and read
	 * logging return early while it is 0, and isSpread is false until then.
	 */
	public int viewWidth;
	public int viewHeight;
	public int pageWidth;
	/**
	 * Only the translation is set here; scale is kept separately in zoom. So screen x = image x ×
	 * zoom + translate x.
	 */
	public Matrix imageMatrix = new Matrix();
	/**
	 * Screen pixels per page-image pixel. zoomTo keeps it between fitZoom and eight times fitZoom.
	 */
	public float zoom = 1f;
	/** 表示中のページ（左、右）の画像がまだない */
	public boolean[] imageMissing = new boolean[2];
	/** 0 通常、3 切り抜き直後、6 切り抜き範囲の選択中、7 切り抜き画像の作成中 */
	public int viewMode;
	/**
	 * When set, the next onLoadEnd fits the spread and zooms to selectedArticle, then clears both.
	 */
	public boolean fitPending;
	public boolean pageTurnedByUser;
	/**
	 * Set when no next spread exists, by goToPage and by a goToNextPage at the end.
	 */
	public boolean atLastEdge;
	public boolean pageReady;
	public boolean busy2;
	public boolean downloading;
	public boolean animating;
	public boolean alive = true;
	public String pendingUrl;
	public PageSlot selectedArticle;
	/**
	 * Ad picked for each widget, keyed "page_widgetId". An entry means the ad was already shown,
	 * and openLinkAt uses it to hit-test the ad's links.
	 */
	public HashMap<String, InterstitialAdConfig.AdUnit> adByPage = new HashMap<String, InterstitialAdConfig.AdUnit>();
	/** 紙面の広告設定（ホーム画面でダウンロード済み） */
	public InterstitialAdConfig adConfig;

	// タイル画像
	public byte[][][] pageBytes;
	public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * Holds page bitmaps keyed "p<page>_<level>" and tiles keyed "t<page>_<tile>". Readers check
	 * isRecycled before drawing.
	 */
	public BitmapLruCache bitmapCache = new BitmapLruCache(64);
	/**
	 * Tiles already queued for loading, keyed page × 16 + tile. A non-zero value stops requestTile
	 * from queuing the same tile again.
	 */
	public SparseIntArray requestedPages = new SparseIntArray();
	/**
	 * A single thread decodes tiles one at a time. onDestroy shuts it down, after which
	 * requestTile queues nothing.
	 */
	public final ExecutorService tileLoader = Executors.newSingleThreadExecutor();

	// バーとメニュー
	public boolean barsVisible = true;
	public ToolBarBase topBar;
	public ToolBarBase bottomBar;
	public DrawerLayout drawerLayout;
	public MenuView menuView;
	public PageListView pageList;
	public PageAdapter pageAdapter;
	public PageGridFragment pageGridFragment;

	// ダウンロード
	public ContentService contentService;
	public PageEventListener pageEventListener;
	public TextView progressText;
	public ProgressBar progressBar;
	public int taskTotal;
	public int taskDone;

	// 切り抜き
	public ClipTracker touchTracker = new ClipTracker();
	/**
	 * Set by saveArticleScrap for the article image being saved. ScrapSaveCallback reads it and
	 * clears it once the scrap is stored.
	 */
	public ScrapRequest scrapRequest;
	public ProgressDialog progressDialog;

	/** 読み始めた時刻（ページの閲覧時間） */
	public long readStartMillis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer);
		appContext = getApplicationContext();
		viewContext = this;

		Intent intent = getIntent();
		String contentJsonUrl = intent.getStringExtra("contentJsonUrl");
		String contentJsonFilePath = intent.getStringExtra("contentJsonFilePath");
		hasBacknumber = intent.getBooleanExtra("hasBacknumber", false);
		canScrapMedia = intent.getBooleanExtra("canScrapMedia", false);
		scrapType = intent.getStringExtra("scrapType");
		settings = (app.api.MediaListResponse.MediaItem) intent.getSerializableExtra("media_data");

		// config is not assigned in this method. When it or its settings is null, or either JSON
		// extra is missing, the viewer closes at once.
		if (config == null || config.settings == null || contentJsonUrl == null || contentJsonFilePath == null) {
			finish();
			return;
		}
		// 紙面の JSON はホーム画面で取得済み（ここではファイルから読む）
		try {
			// A failed read is only printed. It leaves book null, and the check below closes the
			// viewer with a toast.
			book = ContentCache.fetchContentInfo(appContext, contentJsonUrl, contentJsonFilePath, config);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (book == null || book.items.size() == 0) {
			Toast.makeText(appContext, R.string.viewer_open_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// An empty articleIndexUrl means no article index, so contentInfo stays null.
		if (!book.articleIndexUrl.equals("")) {
			contentInfo = (ContentIndex) new ContentLoader(appContext, book.articleIndexUrl,
					ContentCache.getJsonPath(appContext, book, config), HeatmapStore.decrementChars(config.key),
					"00000000", config.appName).parseCached();
		}
		// 有料ページは媒体を購読しているときだけダウンロードする
		forceAll = TopixDownloadChecker.checkStatus(appContext, book.magazineCode, config) == TopixDownloadChecker.SUBSCRIBED;
		bookReader = new ContentCache(appContext, book, forceAll, this, config);
		basePath = bookReader.basePath;
		// One slot per page for each of the 16 tiles of the 4×4 grid. A slot stays null except
		// while its tile is loading.
		pageBytes = new byte[book.items.size()][16][];
		contentService = new ContentService();
		pageEventListener = new PageEventListener();
		// Clamps the "index" extra into 0..size−1, so a missing extra (−1) opens page 0. Example:
		// index 12 in a 10-page edition opens page 9.
		currentPage = Math.max(0, Math.min(intent.getIntExtra("index", -1), book.items.size() - 1));

		// setUpBars reads book and currentPage, so it must run after both are set.
		setUpBars();
		setUpMenu();
		pageContainer = (FrameLayout) findViewById(R.id.viewer_page_container);
		// Its size, and so viewWidth and viewHeight, stays 0 until layout calls onSizeChanged.
		pageView = new PageView(this);
		handler.post(new ViewerSetupTask(this));
		// Download start and ad-config loading run off the UI thread. showAds needs the UI thread,
		// so it is posted back after adConfig is set; any earlier call returns at once because
		// adConfig is null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				startDownload();
				adConfig = ContentCache.loadManifest(appContext, getPackageName(), book, false, config, 0, 0, 0, 0);
				handler.post(new Runnable() {
					@Override
					public void run() {
						showAds();
					}
				});
			}
		}).start();
	}

	public final void setUpBars() {
		// The six toolbar buttons draw their icons as glyphs from this asset font.
		Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		topBar = (ToolBarBase) findViewById(R.id.viewer_top_bar);
		bottomBar = (ToolBarBase) findViewById(R.id.viewer_bottom_bar);
		int[] glyphs = { R.id.viewer_close_button, R.id.viewer_home_button, R.id.viewer_menu_button,
				R.id.viewer_grid_button, R.id.viewer_left_button, R.id.viewer_right_button };
		for (int id : glyphs) {
			((TextView) findViewById(id)).setTypeface(iconFont);
		}
		findViewById(R.id.viewer_close_button).setOnClickListener(new ViewerCloseClickListener(this));
		findViewById(R.id.viewer_home_button).setOnClickListener(new ViewerHomeClickListener(this));
		findViewById(R.id.viewer_menu_button).setOnClickListener(new ViewerMenuClickListener(this));
		findViewById(R.id.viewer_grid_button).setOnClickListener(new ViewerGridClickListener(this));
		TextView title = (TextView) findViewById(R.id.viewer_title_text);
		// formatDate turns the edition date into "yyyy/MM/dd" for the title.
		title.setText(book.magazineName + "  " + formatDate(book.date));
		title.setOnClickListener(new ViewerResetClickListener(this));
		// 右開きは左のボタンで次のページ
		TextView left = (TextView) findViewById(R.id.viewer_left_button);
		TextView right = (TextView) findViewById(R.id.viewer_right_button);
		TextView next = isRightBound() ? left : right;
		TextView prev = isRightBound() ? right : left;
		next.setOnClickListener(new ViewerNextClickListener(this));
		next.setContentDescription(getString(R.string.viewer_next));
		prev.setOnClickListener(new ViewerPrevClickListener(this));
		prev.setContentDescription(getString(R.string.viewer_prev));

		pageAdapter = new PageAdapter();
		pageList = (PageListView) findViewById(R.id.viewer_pagelist);
		// The strip gets its data from pageAdapter, so the adapter is created before the first
		// refreshViews.
		pageList.adapter = pageAdapter;
		pageList.setHandler(handler);
		pageList.setParentHorizontalScrollView((HorizontalScrollView) findViewById(R.id.viewer_pagelist_scroll));
		pageList.setBindingSide(isRightBound());
		pageList.setInitOrientation(getResources().getConfiguration().orientation);
		pageList.setOnPagelistSelectedListener(this);
		pageList.currentPage = currentPage;
		pageList.refreshViews();
	}

	public final void setUpMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.viewer_drawer_layout);
		// Locked closed, so edge swipes do not open the drawer; only code can open it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		menuView = (MenuView) findViewById(R.id.viewer_right_drawer);
		menuView.addHeader(getString(R.string.viewer_menu), Color.WHITE);
		menuView.initAdapter();
		menuView.setDivider(Color.WHITE);
		menuView.setAllMenuBackgroundColor(getResources().getColor(R.color.menu_background));
		menuView.setListener(new ViewerMenuListener(this));
		// Item ids are ViewerMenuListener's constants, which onMenuItemSelected switches on. The
		// clip and back-number items appear only when the intent extras allow them.
		menuView.addItem(ViewerMenuListener.TERMS, getString(R.string.viewer_menu_terms), R.drawable.menu_icon_agreement);
		menuView.addItem(ViewerMenuListener.READER_INFO, getString(R.string.viewer_menu_reader_info), R.drawable.menu_icon_userinfo);
		if (canScrapMedia) {
			menuView.addItem(ViewerMenuListener.CLIP, getString(R.string.viewer_menu_clip), R.drawable.menu_icon_scrapbook);
		}
		if (hasBacknumber) {
			menuView.addItem(ViewerMenuListener.BACKNUMBER, getString(R.string.viewer_menu_backnumber), R.drawable.menu_icon_help);
		}
		menuView.setAllMenuTextColor(Color.WHITE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 画面の大きさが変わると PageView.onSizeChanged で見開きとページ位置を合わせる
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu drawer, then cancels a clip selection (mode 6), and only
		// otherwise closes the viewer. The key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.closeDrawer(Gravity.RIGHT);
			} else if (viewMode == 6) {
				viewMode = 0;
				touchTracker.reset();
				pageView.invalidate();
			} else {
				closeViewer(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contentService != null) {
			// stop clears the queue, so the worker ends after its current file.
			contentService.stop();
		}
		// shutdownNow drops queued tile tasks and interrupts the running one.
		tileLoader.shutdownNow();
		alive = false;
	}

	// ---------------------------------------------------------------------------------------
	// 閉じる・ホーム・バー

	/** ビューアを閉じる（バックナンバー一覧から開いたときは一覧に戻る） */
	public static void closeViewer(ImageViewerAct viewer) {
		// onReadStop must come first, so the last spread's reading time is stored before the
		// upload thread starts.
		viewer.onReadStop();
		new Thread(new AdLogUploadTask(viewer)).start();
		viewer.finish();
		viewer.overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
		// An intent queued elsewhere is started after finishing, so that screen opens in place of
		// the viewer.
		Intent queued = PendingIntentQueue.poll();
		if (queued != null) {
			viewer.startActivity(queued);
		}
	}

	/** ホーム画面に戻る */
	public static void showHome(ImageViewerAct viewer) {
		viewer.onReadStop();
		new Thread(new AdLogUploadTask(viewer)).start();
		// Clears queued intents so none opens after the viewer, then returns RESULT_OK to the
		// caller.
		PendingIntentQueue.queue.clear();
		viewer.setResult(RESULT_OK);
		viewer.finish();
		viewer.overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
	}

	public static void showBars(ImageViewerAct viewer) {
		viewer.topBar.setVisibility(View.VISIBLE);
		viewer.bottomBar.setVisibility(View.VISIBLE);
		viewer.barsVisible = true;
		// Re-selects the current page in the strip as the bars reappear.
		viewer.pageList.selectPage(viewer.currentPage, true);
	}

	public void hideBars() {
		topBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		barsVisible = false;
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** OK ボタンだけのダイアログ */
	public void showMessageDialog(int kind, String title, String message) {
		handler.post(new AlertDialogRunnable(this, title, message, "OK", null));
	}

	// ---------------------------------------------------------------------------------------
	// ダウンロード

	/**
	 * まだない画像ファイルをダウンロード待ちに入れ、進み具合を表示する（どのスレッドからも呼べる）
	 */
	public void startDownload() {
		// reportProgress runs under the bookReader lock, like every other file check, so this can
		// be called from the worker as well as the UI thread.
		synchronized (bookReader) {
			bookReader.reportProgress();
		}
		// The progress views are updated on the UI thread through the handler.
		handler.post(new ProgressUpdater(this));
	}

	/**
	 * 紙面の画像ファイルを順にダウンロードする。今のページのファイルを先にできる。
	 */
	public class ContentService implements Runnable {
		/**
		 * Pending downloads in the order they will run. It is read and changed only while holding
		 * this object's lock.
		 */
		public final LinkedList<DownloadItem> queue = new LinkedList<DownloadItem>();
		public PageEventListener callback;
		/**
		 * The running worker, or null. next() clears it when the queue runs dry, so a later
		 * enqueue starts a new one.
		 */
		public Thread worker;
		public boolean stopped;

		public synchronized void setCallback(PageEventListener callback) {
			this.callback = callback;
		}

		/**
		 * Duplicates are judged by localPath among the items still queued. A new worker starts
		 * only when none runs, the service is not stopped and the queue is not empty.
		 */
		public synchronized void enqueue(DownloadItem[] items) {
			for (DownloadItem item : items) {
				if (!contains(item.localPath)) {
					queue.add(item);
				}
			}
			sortQueueByGroup(currentPage);
			if (worker == null && !stopped && !queue.isEmpty()) {
				worker = new Thread(this);
				worker.start();
			}
		}

		/**
		 * Linear scan over the queue. Callers must hold the lock, as enqueue does.
		 */
		public final boolean contains(String localPath) {
			for (DownloadItem item : queue) {
				if (item.localPath.equals(localPath)) return true;
			}
			return false;
		}

		/** 表示中のページ（見開きの相手を含む）のファイルを先頭に移す */
		public synchronized void sortQueueByGroup(int index) {
			// Uses the spread partner, so in spread mode both visible pages move first. Example:
			// index 3 gives partner 4, and items for 3 and 4 go to the front in their existing
			// order.
			int partner = getNeighborIndex(index);
			LinkedList<DownloadItem> first = new LinkedList<DownloadItem>();
			for (Iterator<DownloadItem> it = queue.iterator(); it.hasNext();) {
				DownloadItem item = it.next();
				if (item.index == index || item.index == partner) {
					first.add(item);
					it.remove();
				}
			}
			queue.addAll(0, first);
		}

		/**
		 * Returns null once the service is stopped or the queue is empty, and clears worker under
		 * the same lock. That way enqueue never mistakes an exiting worker for a live one.
		 */
		public synchronized DownloadItem next() {
			DownloadItem item = stopped ? null : queue.poll();
			if (item == null) worker = null;
			return item;
		}

		public synchronized void stop() {
			stopped = true;
			// Clearing the queue lets the worker end after the download in progress.
			queue.clear();
		}

		@Override
		public void run() {
			DownloadItem item;
			while ((item = next()) != null) {
				boolean ok;
				try {
					// Any exception counts as a failure, and the item is not queued again here.
					FileUtil.downloadFile(appContext, item.url, item.localPath, config.appName);
					ok = true;
				} catch (Exception e) {
					ok = false;
				}
				PageEventListener listener;
				// The callback is read under the lock because setCallback may change it from
				// another thread. The listener is then called outside the lock, so a slow file
				// check does not block enqueue.
				synchronized (this) {
					listener = callback;
				}
				if (listener != null) listener.onDownloaded(item, ok);
			}
		}
	}

	/**
	 * ダウンロードしたファイルを確かめ（MD5 が違えば消す）、表示と進み具合を更新する
	 */
	public class PageEventListener {
		public void onDownloaded(DownloadItem item, boolean ok) {
			boolean complete;
			// File checks and the complete flag change under the bookReader lock shared with
			// startDownload and purchases.
			synchronized (bookReader) {
				// kind 0 is the low-res image and 1 is the mid-res image; any other kind is one
				// tile, given by its row and column.
				if (item.kind == 0) {
					bookReader.checkPrimary(item.index, config);
				} else if (item.kind == 1) {
					bookReader.checkSecondary(item.index, config);
				} else {
					bookReader.checkThumb(item.index, item.row, item.column, config);
				}
				// complete is true only on the change from incomplete to complete. So the database
				// is marked once, even if more downloads finish later.
				boolean wasComplete = bookReader.complete;
				bookReader.updateCompleteFlag();
				complete = !wasComplete && bookReader.complete;
			}
			if (complete) {
				ContentCache.markCompleteInDb(appContext, book.magazineCode, book.version, book.date);
			}
			handler.post(new ProgressUpdater(ImageViewerAct.this));
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the low-res image appears in the page strip, so only kind 0 refreshes
					// the adapter.
					if (item.kind == 0) pageAdapter.notifyDataSetChanged();
					pageView.invalidate();
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------
	// ページの位置

	public final boolean isRightBound() {
		// bundleId "1" means the book is bound on the right and read right to left. Any other
		// value is left-bound.
		return book.bundleId.equals("1");
	}

	/** 横向きで見開きを表示するか */
	public final boolean isSpread() {
		// Spreads need a view wider than it is tall and a paged edition. Before the first size
		// change both sizes are 0, so this is false.
		return viewWidth > viewHeight && book.paged;
	}

	/** 見開きの先頭（小さいほう）のページ。表紙は1ページで表示する */
	public final int spreadStart(int page) {
		// Spreads are (1,2), (3,4), … and page 0 stands alone. Example: page 4 gives 3, and page 5
		// gives 5.
		if (!isSpread() || page == 0) return page;
		return page % 2 != 0 ? page : page - 1;
	}

	/** 見開きの相手のページ。ないときは -1 */
	public int getNeighborIndex(int page) {
		// Example: 3 gives 4 and 4 gives 3. In a 6-page edition page 5 would pair with 6, which
		// does not exist, so the result is −1.
		if (!isSpread() || page == 0) return -1;
		int partner = page % 2 != 0 ? page + 1 : page - 1;
		return partner < book.items.size() ? partner : -1;
	}

	/** 左と右に表示するページ（ないほうは -1） */
	public int[] getAdjacentIndices() {
		int first = spreadStart(currentPage);
		int second = getNeighborIndex(first);
		if (!isSpread()) return new int[] { first, -1 };
		if (second == -1) {
			// 表紙と最後のページは本の片側に置く
			boolean onRight = (first == 0) != isRightBound();
			return onRight ? new int[] { -1, first } : new int[] { first, -1 };
		}
		// Right-bound books put the higher page on the left. Example: spread 3–4 gives {4, 3}
		// right-bound and {3, 4} left-bound.
		return isRightBound() ? new int[] { second, first } : new int[] { first, second };
	}

	public final int nextPage() {
		int first = spreadStart(currentPage);
		if (!isSpread()) return first + 1;
		// In spread mode the cover is followed by spread 1, and every other spread by one two
		// pages on. Example: 0 → 1, 1 → 3.
		return first == 0 ? 1 : first + 2;
	}

	public final int previousPage() {
		int first = spreadStart(currentPage);
		// Single mode, and going back from spread 1 to the cover, step back one page; other
		// spreads step back two. Example: 3 → 1, 1 → 0, 0 → −1.
		if (!isSpread() || first <= 1) return first - 1;
		return first - 2;
	}

	/** 次のページへ */
	public void goToNextPage() {
		int next = nextPage();
		// Past the last page this only sets atLastEdge and stays where it is.
		if (next >= book.items.size()) {
			atLastEdge = true;
			return;
		}
		pageView.goToPage(currentPage, next, isRightBound() ? 2 : 1);
	}

	/** 前のページへ */
	public void goToPreviousPage() {
		int prev = previousPage();
		// At the cover prev is −1, so nothing happens.
		if (prev < 0) return;
		pageView.goToPage(currentPage, prev, isRightBound() ? 2 : 1);
	}

	/** 読み始め（ページの閲覧時間を測る） */
	public void onReadStart() {
		readStartMillis = System.currentTimeMillis();
	}

	/** 表示していたページの閲覧（回数と時間）と見えていた範囲（ヒートマップ）を記録する */
	public void onReadStop() {
		// Logs only when reading has started and the view has a size. readStartMillis is reset
		// either way, so a second call in a row logs nothing.
		if (readStartMillis > 0 && viewWidth > 0) {
			long millis = System.currentTimeMillis() - readStartMillis;
			int[] pages = getAdjacentIndices();
			float[] m = new float[9];
			imageMatrix.getValues(m);
			float left = 0;
			for (int slot = 0; slot < 2; slot++) {
				int page = pages[slot];
				if (page >= 0) {
					AdLogUploader.updateAdRecord(appContext, page, book, 1, (int) millis, 0);
					HeatmapRecord record = new HeatmapRecord();
					record.mediaCode = book.magazineCode;
					record.contentDate = book.date;
					record.contentVersion = book.version;
					record.menId = book.items.get(page).kindId;
					record.orientation = viewWidth > viewHeight ? "2" : "1";
					record.pageIndex = AdLogUploader.adjustPageIndex(page, book.hasExtraItems);
					record.pageWidth = (int) pageView.pageWidthOf(page);
					record.pageHeight = (int) pageView.pageHeightOf(page);
					record.actTimeSec = (int) (millis / 1000);
					// The visible area in page-image pixels: the screen edges are mapped back
					// through the translation and zoom, shifted by the page's offset in the
					// spread, and clipped to the page. Example: translate x −300 at zoom 0.5 with
					// left 0 gives x1 = 600.
					record.x1 = Math.max(0, -m[Matrix.MTRANS_X] / zoom - left);
					record.y1 = Math.max(0, -m[Matrix.MTRANS_Y] / zoom);
					record.x2 = Math.min(record.pageWidth, (viewWidth - m[Matrix.MTRANS_X]) / zoom - left);
					record.y2 = Math.min(record.pageHeight, (viewHeight - m[Matrix.MTRANS_Y]) / zoom);
					HeatmapStore.insertRecord(appContext, record);
				}
				// After slot 0, left becomes the left slot's width, so slot 1's coordinates start
				// there. This is the same layout drawPages uses.
				left += slot == 0 ? pageView.leftSlotWidth(pages) : 0;
			}
		}
		readStartMillis = 0;
	}

	/** 記事の位置（selectedArticle）か紙面全体が見えるようにする */
	public void onLoadEnd() {
		// Runs once per fitPending. The first article region that is not empty decides the zoom;
		// without one, the whole spread stays fitted.
		if (!fitPending) return;
		fitPending = false;
		pageView.fitToView();
		if (selectedArticle != null && selectedArticle.article != null && selectedArticle.article.objects != null) {
			for (ContentIndex.ObjectRegions region : selectedArticle.article.objects) {
				if (region.regions != null && !region.regions.isEmpty()) {
					pageView.zoomToRect(new RectF(region.regions.get(0)));
					break;
				}
			}
		}
		selectedArticle = null;
	}

	/** 切り抜きなどの特別な表示のあとで通常の表示に戻す */
	public void onSwitchStart() {
		// Only mode 3 returns to normal. Clip selection (6) and clip saving (7) are left as they
		// are.
		if (viewMode == 3) viewMode = 0;
		touchTracker.reset();
		pageView.invalidate();
	}

	/** 表示中のページが変わったら点滅・一覧・ダウンロード順を更新する */
	public final void onPageShown() {
		// Builds the spoken page label in slot order. Example: spread {4, 3} gives "5・4".
		StringBuilder shown = new StringBuilder();
		for (int page : getAdjacentIndices()) {
			if (page >= 0) shown.append(shown.length() > 0 ? "・" : "").append(page + 1);
		}
		pageView.setContentDescription(getString(R.string.viewer_page_description, shown, book.items.size()));
		pageList.selectPage(currentPage, true);
		// The content for the new page is loaded in a task posted to the handler.
		handler.post(new ContentLoadTask(this, currentPage));
		if (highlightView != null) {
			highlightView.invalidate();
			highlightView.startBlink();
		}
		showAds();
		// 購読していない有料ページは画像がないので購入ダイアログを開く
		for (int page : getAdjacentIndices()) {
			if (page >= 0 && book.items.get(page).isPaid && !forceAll) {
				// A new helper is made each time. Its tag check keeps a second dialog from opening
				// while one is showing.
				new ViewerPurchaseHelper(purchaseListener).show(this, book.magazineCode);
				break;
			}
		}
	}

	/** 購入されたら有料ページもダウンロードする（ワーカースレッドから呼ばれる） */
	public final PurchaseResultListener purchaseListener = new PurchaseResultListener() {
		@Override
		public void onPurchased() {
			// forceAll is set on both the viewer and bookReader, the latter under its lock, before
			// startDownload. So the progress report already counts the paid pages.
			forceAll = true;
			synchronized (bookReader) {
				bookReader.forceAll = true;
			}
			startDownload();
		}
	};

	/**
	 * 表示中のページの広告枠に広告を選び、インタースティシャルで見せる。広告のリンクはそのあとも枠の中に残る。
	 */
	public final void showAds() {
		// Waits until adConfig is loaded and no page animation is running. onCreate's thread and
		// each onPageShown call this again.
		if (adConfig == null || animating) return;
		for (int page : getAdjacentIndices()) {
			if (page < 0) continue;
			for (EditionDetail.AdWidget widget : book.items.get(page).widgets) {
				String key = page + "_" + widget.widgetId;
				// An ad already picked for this page and widget is not shown again.
				if (adByPage.containsKey(key)) continue;
				InterstitialAdConfig.AdUnit unit = adConfig.pickAdForWall(appContext, widget.widgetId);
				if (unit == null) continue;
				adByPage.put(key, unit);
				handler.post(new InterstitialShowTask(this, unit));
				int seconds = 10;
				try {
					// viewSeconds falls back to 10 when it is missing or not a number. The
					// impression is logged in milliseconds, so "5" gives 5000.
					seconds = Integer.parseInt(unit.viewSeconds);
				} catch (Exception e) {
				}
				AdLogUploader.recordAdImpression(appContext, page, book, widget.widgetId, unit, 0,
						HttpUtil.isNetworkConnected(appContext), 1, seconds * 1000);
				// At most one interstitial per call. Other widgets get their ads on later calls.
				return;
			}
		}
	}

	/** タップした位置のリンク（ページのリンクと広告枠の広告のリンク）を開く。なければ false */
	public final boolean openLinkAt(float x, float y) {
		// Hit-tests in screen coordinates by mapping each link rectangle through imageMatrix and
		// zoom, with left offsetting the right slot. Page links are checked before ad links, and
		// the first hit wins.
		int[] pages = getAdjacentIndices();
		float left = 0;
		for (int slot = 0; slot < 2; slot++) {
			int page = pages[slot];
			if (page >= 0) {
				EditionDetail.PageEntry entry = book.items.get(page);
				for (HotspotLink link : entry.links) {
					if (RectMapper.mapRect(imageMatrix, zoom, link, left).contains((int) x, (int) y)) {
						openLink(link, page, null, null);
						return true;
					}
				}
				for (EditionDetail.AdWidget widget : entry.widgets) {
					InterstitialAdConfig.AdUnit unit = adByPage.get(page + "_" + widget.widgetId);
					// Ads that were never picked for this widget, or that have an imageWidth of 0,
					// are skipped.
					if (unit == null || unit.imageWidth == 0) continue;
					for (HotspotLink link : unit.links) {
						if (RectMapper.mapAreaRect(imageMatrix, zoom, link, left, widget, unit).contains((int) x, (int) y)) {
							openLink(link, page, widget, unit);
							return true;
						}
					}
				}
			}
			left += slot == 0 ? pageView.leftSlotWidth(pages) : 0;
		}
		return false;
	}

	/**
	 * リンクの種類で開く：2 はアプリ内のブラウザ、3 は外のアプリ、8〜10 は保存した動画、11 は配信の動画
	 * （広告の動画は広告設定で保存したファイル）。タップを記録する。
	 */
	public final void openLink(HotspotLink link, int page, EditionDetail.AdWidget widget, InterstitialAdConfig.AdUnit unit) {
		// A null parameter list counts as empty. That gives an empty url, and the method then
		// returns without opening or logging anything.
		String[] params = link.parameters != null ? link.parameters : new String[0];
		String url = params.length > 0 ? params[0] : "";
		Intent intent = null;
		switch (link.type) {
		case "2":
			intent = new Intent(this, WebSiteAct.class);
			intent.putExtra("url", url);
			intent.putExtra("media_code", book.magazineCode);
			intent.putExtra("publish_date", book.date);
			intent.putExtra("version", book.version);
			break;
		case "3":
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			break;
		case "8":
		case "9":
		case "10":
		case "11":
			intent = new Intent(this, MoviePlayerAct.class);
			// Ad movies take their file from the second parameter, and type 11 streams from the
			// url. Other movie types play a local file named after the url's last segment with
			// every "mp3" replaced by "dat": ".../a.mp3" gives basePath + "idt/a.dat".
			if (unit != null && params.length > 1) {
				intent.putExtra("filepath", params[1]);
			} else if (link.type.equals("11")) {
				intent.putExtra("url", url);
			} else {
				intent.putExtra("filepath", basePath + "idt/" + url.substring(url.lastIndexOf('/') + 1).replace("mp3", "dat"));
			}
			if (unit != null) {
				intent.putExtra("isAD", true);
				intent.putExtra("index", page);
				intent.putExtra("mediaCode", book.magazineCode);
				intent.putExtra("publishDate", book.date);
				intent.putExtra("version", book.version);
				intent.putExtra("hasZeromen", book.hasExtraItems);
				intent.putExtra("kizimenID", book.items.get(page).kindId);
				intent.putExtra("adID", unit.adId);
				intent.putExtra("adWakuID", widget.widgetId);
				intent.putExtra("creativeID", unit.campaignId);
				intent.putExtra("linkID", link.linkId);
			}
			break;
		}
		// Unknown link types and empty urls stop here, before anything is logged.
		if (intent == null || url.equals("")) return;
		long now = System.currentTimeMillis();
		// Log dates use Tokyo time whatever the device's time zone is.
		String viewDate = HeatmapStore.formatDate(now, TimeZone.getTimeZone("Asia/Tokyo"));
		boolean backnumber = AdLogUploader.isBackNumber(appContext, book.magazineCode, book.date);
		int index = AdLogUploader.adjustPageIndex(page, book.hasExtraItems);
		String menId = book.items.get(page).kindId;
		AppDbHelper db = AppDbHelper.getInstance(appContext, "ad_data", null, 9);
		// Ad taps are logged with the ad, creative, widget and whether the device was online.
		// Page-link taps are logged as content action "5" with the orientation, link type and url.
		if (unit != null) {
			boolean online = HttpUtil.isNetworkConnected(appContext);
			db.insertAdLink(book.magazineCode, book.date, book.version, "1", viewDate, backnumber, unit.adId, unit.campaignId,
					widget.widgetId, index, menId, link.linkId, online ? 1 : 0, online ? 0 : 1, 0, 0);
		} else {
			db.insertContentAction(book.magazineCode, book.date, book.version, "1", viewDate, backnumber, "5",
					HeatmapStore.formatDateTime(now, TimeZone.getTimeZone("Asia/Tokyo")), index, menId,
					viewWidth > viewHeight ? "2" : "1", "", link.linkId, link.type, "", "", 0, 0, "", 0, 0, 0, 0, 0f, 0f, 0, 0, url);
		}
		startActivity(intent);
	}

	public static String formatDate(String date) {
		// Turns the first eight characters into "yyyy/MM/dd"; null or shorter strings come back
		// unchanged. Example: "12345678" gives "1234/56/78".
		if (date == null || date.length() < 8) return date;
		return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
	}

	// ---------------------------------------------------------------------------------------
	// ページの表示

	/** 記事を選んで開いたときの記事 */
	public class PageSlot {
		public int index;
		public ContentIndex.ArticleItem article;
	}

	/** サーバーの切り抜き画像の保存先 */
	public static class ScrapRequest {
		public ScrapTarget target;
	}

	public static class ScrapTarget {
		public String fileName;
		public String url;
	}

	/** サーバーの切り抜き画像（記事の画像）を保存したら切り抜きとして登録する */
	public class ScrapSaveCallback {
		public final ImageViewerAct viewer = ImageViewerAct.this;

		/**
		 * Records the scrap against the page at currentPage, taking the image URL from
		 * scrapRequest. scrapRequest must still be set when this runs, and it is cleared
		 * afterwards.
		 */
		public void onScrapSaved(String savedPath) {
			EditionDetail.PageEntry page = book.items.get(currentPage);
			ScrapData data = new ScrapData();
			data.categoryCode = book.categoryCode;
			data.contentId = book.contentId;
			data.contentName = book.contentName;
			data.readFlag = "1";
			data.kindId = page.kindId;
			data.magazineCode = book.magazineCode;
			data.mediaName = book.magazineName;
			data.title = page.title;
			data.scrapTitle = page.title;
			data.pageId = page.pageId;
			data.contentDate = book.date;
			data.scrapedDate = System.currentTimeMillis();
			data.imagePath = savedPath;
			data.thumbnailPath = savedPath;
			data.imageUrl = scrapRequest.target.url;
			data.copyright = book.copyright;
			data.memo = "";
			data.tag = "";
			data.comment = "";
			new ScrapDatabase(appContext, "scrap_data", null, 5).insert(data);
			scrapRequest = null;
			// The confirmation toast is shown through the handler, on the UI thread.
			handler.post(new app.viewer2.CenteredToastTask(viewer, Toast.LENGTH_SHORT, appContext, getString(R.string.viewer_scrap_saved)));
		}
	}

	/** 切り抜き範囲（画面の座標） */
	public static class ClipTracker {
		public float startX, startY, endX, endY;
		public boolean active;

		public void reset() {
			active = false;
		}

		/**
		 * Normalises the drag, so dragging up or left still gives a positive rectangle. Example:
		 * start (200, 300) and end (50, 100) give (50, 100)–(200, 300).
		 */
		public Rect getClipRect() {
			return new Rect((int) Math.min(startX, endX), (int) Math.min(startY, endY),
					(int) Math.max(startX, endX), (int) Math.max(startY, endY));
		}
	}

	/**
	 * ページの画像を描く。座標はタイル画像（最大の解像度）の画素で、imageMatrix の移動と zoom で画面に写す。
	 */
	public class PageView extends View {
		public final ImageViewerAct reader;
		public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint clipPaint = new Paint();
		public final GestureDetector gestures;
		public final ScaleGestureDetector scaleGestures;
		/**
		 * Zoom at which the whole spread fits the view. It is the lower bound for zoom and the
		 * threshold for double tap, scrolling and flings.
		 */
		public float fitZoom = 1f;

		public PageView(ImageViewerAct reader) {
			super(reader);
			this.reader = reader;
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(36);
			textPaint.setTextAlign(Paint.Align.CENTER);
			clipPaint.setStyle(Paint.Style.STROKE);
			clipPaint.setStrokeWidth(4);
			clipPaint.setColor(Color.RED);
			gestures = new GestureDetector(reader, new PageGestureListener());
			scaleGestures = new ScaleGestureDetector(reader, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Scales around the pinch focus, so the point under the fingers stays put.
					zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
		}

		/**
		 * Uses the high-res size when it is known, otherwise the mid-res size. Page positions,
		 * heatmaps and article regions are in this pixel space.
		 */
		public final float pageWidthOf(int page) {
			EditionDetail.ImageVariant v = book.items.get(page).images.highRes;
			return v.width > 0 ? v.width : book.items.get(page).images.midRes.width;
		}

		public final float pageHeightOf(int page) {
			EditionDetail.ImageVariant v = book.items.get(page).images.highRes;
			return v.height > 0 ? v.height : book.items.get(page).images.midRes.height;
		}

		/** 左のページの幅（左が空のときは右のページの幅） */
		public final float leftSlotWidth(int[] pages) {
			return pageWidthOf(pages[0] >= 0 ? pages[0] : pages[1]);
		}

		public final float contentWidth() {
			int[] pages = getAdjacentIndices();
			// Both slots side by side, or one page's width when the right slot is empty.
			return pages[1] >= 0 ? leftSlotWidth(pages) + pageWidthOf(pages[1]) : leftSlotWidth(pages);
		}

		public final float contentHeight() {
			int[] pages = getAdjacentIndices();
			float h = 0;
			for (int p : pages) {
				// The taller of the visible pages sets the height.
				if (p >= 0) h = Math.max(h, pageHeightOf(p));
			}
			return h;
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The size is stored first so that isSpread and fitToView can use it. currentPage
			// snaps to its spread start because a rotation can switch between single and spread
			// mode: portrait page 4 becomes spread 3–4 in landscape.
			viewWidth = w;
			viewHeight = h;
			pageWidth = w;
			currentPage = spreadStart(currentPage);
			pageList.doubleSpread = false;
			fitToView();
			onPageShown();
		}

		/** 紙面全体が画面に入る倍率で中央に置く */
		public final void fitToView() {
			if (viewWidth == 0 || viewHeight == 0) return;
			// Example: a 1000×800 view and 2000×1400 content give min(0.5, 0.571) = 0.5.
			fitZoom = Math.min(viewWidth / contentWidth(), viewHeight / contentHeight());
			zoom = fitZoom;
			// At fit zoom the content is no larger than the view, so resetting the translation and
			// calling panBy(0, 0) centres it.
			imageMatrix.setTranslate(0, 0);
			panBy(0, 0);
		}

		public final void zoomTo(float newZoom, float focusX, float focusY) {
			// Keeps the content point under the focus fixed: tx' = fx − (fx − tx) × new / old.
			// Example: fx 500, tx 0, zoom 1 → 2 gives tx −500.
			newZoom = Math.max(fitZoom, Math.min(newZoom, fitZoom * 8));
			float[] m = new float[9];
			imageMatrix.getValues(m);
			float tx = focusX - (focusX - m[Matrix.MTRANS_X]) * newZoom / zoom;
			float ty = focusY - (focusY - m[Matrix.MTRANS_Y]) * newZoom / zoom;
			zoom = newZoom;
			imageMatrix.setTranslate(tx, ty);
			panBy(0, 0);
		}

		/** 紙面の座標の範囲が画面に入るように拡大する */
		public final void zoomToRect(RectF r) {
			if (r.width() <= 0 || r.height() <= 0) return;
			// Fits the rectangle in the view but never zooms below fitZoom, then centres it. panBy
			// pulls the page back if centring would show space beyond an edge.
			float z = Math.max(fitZoom, Math.min(viewWidth / r.width(), viewHeight / r.height()));
			zoom = z;
			imageMatrix.setTranslate(viewWidth / 2f - r.centerX() * z, viewHeight / 2f - r.centerY() * z);
			panBy(0, 0);
		}

		/** 移動して紙面が画面からはみ出さないように合わせ、描き直す */
		public void panBy(float dx, float dy) {
			float[] m = new float[9];
			imageMatrix.getValues(m);
			float w = contentWidth() * zoom;
			float h = contentHeight() * zoom;
			float tx = m[Matrix.MTRANS_X] + dx;
			float ty = m[Matrix.MTRANS_Y] + dy;
			// Content narrower than the view is centred; otherwise the translation is held between
			// viewWidth − w and 0 so no gap shows. Example: view 1000, w 1500: tx 100 becomes 0
			// and tx −700 becomes −500.
			tx = w <= viewWidth ? (viewWidth - w) / 2 : Math.max(viewWidth - w, Math.min(0, tx));
			ty = h <= viewHeight ? (viewHeight - h) / 2 : Math.max(viewHeight - h, Math.min(0, ty));
			imageMatrix.setTranslate(tx, ty);
			invalidate();
			if (highlightView != null) highlightView.invalidate();
		}

		/**
		 * ページを移る。direction（0 なし、1 左開き、2 右開き）はめくる向き。
		 */
		public void goToPage(int from, int to, int direction) {
			// Out-of-range targets are ignored before anything is logged.
			if (to < 0 || to >= book.items.size()) return;
			// onReadStop logs the old spread before currentPage changes, and onReadStart below
			// restarts the clock for the new one.
			onReadStop();
			currentPage = spreadStart(to);
			atLastEdge = nextPage() >= book.items.size();
			pageReady = true;
			busy2 = false;
			// With keep_zoom2 on and the view zoomed in, the zoom carries over and panBy only
			// re-clamps. Otherwise the new spread is fitted.
			boolean keepZoom = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("keep_zoom2", false);
			if (keepZoom && zoom > fitZoom) {
				panBy(0, 0);
			} else {
				fitToView();
			}
			onReadStart();
			onPageShown();
		}

		public void resetLayout() {
			panBy(0, 0);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (viewWidth == 0) return;
			drawPages(canvas, 0, 0);
			// The selection rectangle is drawn only while dragging in clip mode.
			if (viewMode == 6 && touchTracker.active) {
				canvas.drawRect(touchTracker.getClipRect(), clipPaint);
			}
		}

		/** 見開きを描く。描けたら null 以外 */
		public Object drawSpread(Canvas canvas, float dx, float dy) {
			return drawPages(canvas, dx, dy);
		}

		/** 1ページを描く。描けたら null 以外 */
		public Object drawSingle(Canvas canvas, float dx, float dy) {
			return drawPages(canvas, dx, dy);
		}

		/**
		 * Places the slots side by side from the current translation, left slot first.
		 * imageMissing records which slots fell back to the placeholder.
		 */
		public final Object drawPages(Canvas canvas, float dx, float dy) {
			int[] pages = getAdjacentIndices();
			float[] m = new float[9];
			imageMatrix.getValues(m);
			float left = 0;
			for (int slot = 0; slot < 2; slot++) {
				int page = pages[slot];
				if (page >= 0) {
					RectF dest = new RectF(left * zoom + m[Matrix.MTRANS_X] + dx, m[Matrix.MTRANS_Y] + dy,
							(left + pageWidthOf(page)) * zoom + m[Matrix.MTRANS_X] + dx,
							pageHeightOf(page) * zoom + m[Matrix.MTRANS_Y] + dy);
					imageMissing[slot] = !drawPage(canvas, page, dest);
				} else {
					imageMissing[slot] = false;
				}
				left += slot == 0 ? leftSlotWidth(pages) : 0;
			}
			return Boolean.TRUE;
		}

		/** 1ページを dest に描く。画像がまだなければ false */
		public final boolean drawPage(Canvas canvas, int page, RectF dest) {
			EditionDetail.ImageSet images = book.items.get(page).images;
			Bitmap base = null;
			// Prefers the mid-res image once its file is checked, falling back to low-res. Each
			// one is decoded once and then served from bitmapCache.
			if (bookReader.secondaryDone[page]) base = pageBitmap(page, 1, images.midRes);
			if (base == null && bookReader.primaryDone[page]) base = pageBitmap(page, 0, images.lowRes);
			// With no image yet, a grey box with a loading label stands in, and the slot counts as
			// missing.
			if (base == null) {
				paint.setColor(Color.LTGRAY);
				canvas.drawRect(dest, paint);
				textPaint.setColor(Color.DKGRAY);
				canvas.drawText(getString(R.string.viewer_page_loading), dest.centerX(), dest.centerY(), textPaint);
				return false;
			}
			canvas.drawBitmap(base, null, dest, paint);
			// 中解像度より大きく表示するときはタイル画像を重ねる
			if (dest.width() > images.midRes.width * 1.2f && images.highRes.variants != null
					&& images.highRes.variants.size() == 16) {
				// Example: for a mid-res width of 1000, tiles are layered once the page is drawn
				// wider than 1200 screen pixels. Only a full list of 16 tile variants is used.
				drawTiles(canvas, page, dest, images.highRes);
			}
			return true;
		}

		/** 4×4 のタイル（variants は列ごとの順）を描く */
		public final void drawTiles(Canvas canvas, int page, RectF dest, EditionDetail.ImageVariant level) {
			float cellW = dest.width() / 4;
			float cellH = dest.height() / 4;
			for (int k = 0; k < 16; k++) {
				// Tiles whose file is not yet checked are skipped, and the base image shows
				// through.
				if (!bookReader.thumbDone[page][k]) continue;
				int column = k / 4;
				int row = k % 4;
				RectF cell = new RectF(dest.left + column * cellW, dest.top + row * cellH,
						dest.left + (column + 1) * cellW, dest.top + (row + 1) * cellH);
				// Cells entirely off screen are neither drawn nor loaded.
				if (cell.right < 0 || cell.bottom < 0 || cell.left > viewWidth || cell.top > viewHeight) continue;
				String key = "t" + page + "_" + k;
				Bitmap tile = bitmapCache.get(key);
				if (tile != null && !tile.isRecycled()) {
					canvas.drawBitmap(tile, null, cell, paint);
				} else {
					// A tile not yet in the cache is only requested here. It appears once the
					// loader has cached it and the view draws again.
					requestTile(page, k, key, level.variants.get(k).fileName);
				}
			}
		}

		public final void requestTile(final int page, final int tile, final String key, final String fileName) {
			// Example: page 2, tile 5 gives key 37.
			final int loadingKey = page * 16 + tile;
			// Skips tiles already requested and any request after shutdown. Calling execute on a
			// shut-down executor would throw RejectedExecutionException.
			if (requestedPages.get(loadingKey) != 0 || tileLoader.isShutdown()) return;
			requestedPages.put(loadingKey, 1);
			tileLoader.execute(new Runnable() {
				@Override
				public void run() {
					// The file bytes reach PageBitmapLoader through pageBytes and are dropped
					// right after, so only the tile in progress holds its bytes. A read failure
					// leaves the slot null.
					pageBytes[page][tile] = readBytes(basePath + "idt/" + fileName);
					new PageBitmapLoader(ImageViewerAct.this, page, tile, key, loadingKey).run();
					pageBytes[page][tile] = null;
				}
			});
		}

		public final Bitmap pageBitmap(int page, int level, EditionDetail.ImageVariant variant) {
			// Keyed by page and level, so page 3 at level 1 is "p3_1". An evicted or recycled
			// bitmap is decoded again from the first variant's file; a failed decode returns null
			// and is not cached.
			String key = "p" + page + "_" + level;
			Bitmap bitmap = bitmapCache.get(key);
			if (bitmap != null && !bitmap.isRecycled()) return bitmap;
			bitmap = BitmapFactory.decodeFile(basePath + "idt/" + variant.variants.get(0).fileName, decodeOptions);
			if (bitmap != null) bitmapCache.put(key, bitmap);
			return bitmap;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// In clip mode touches only draw the selection; zoom, links and page turns are off.
			if (viewMode == 6) {
				return trackClip(event);
			}
			// Both detectors see every event, and returning true keeps the rest of the gesture
			// coming to this view.
			scaleGestures.onTouchEvent(event);
			gestures.onTouchEvent(event);
			return true;
		}

		/** 切り抜き範囲をなぞる。指を離すと切り抜きを保存する */
		public final boolean trackClip(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchTracker.startX = touchTracker.endX = event.getX();
				touchTracker.startY = touchTracker.endY = event.getY();
				touchTracker.active = true;
				break;
			case MotionEvent.ACTION_MOVE:
				touchTracker.endX = event.getX();
				touchTracker.endY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				touchTracker.endX = event.getX();
				touchTracker.endY = event.getY();
				Rect clip = touchTracker.getClipRect();
				// A drag more than 10 pixels wide and tall saves that area. Anything smaller
				// counts as a tap and picks the article under the finger.
				if (clip.width() > 10 && clip.height() > 10) {
					saveClip();
				} else {
					saveArticleScrap(event.getX(), event.getY());
				}
				break;
			}
			invalidate();
			return true;
		}

		public class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report taps, scrolls and
				// flings.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Links win over toggling the bars.
				if (openLinkAt(e.getX(), e.getY())) return true;
				new ViewerBarClickListener(ImageViewerAct.this).onClick(PageView.this);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1.01 margin absorbs float error, so a view sitting at fit zoom counts as not
				// zoomed and zooms in.
				if (zoom > fitZoom * 1.01f) {
					fitToView();
				} else {
					int scale = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("tap_zoom_scale2", 2);
					// An out-of-range setting uses index 2. Example: setting 3 zooms to 3 ×
					// fitZoom around the tap.
					zoomTo(fitZoom * TAP_ZOOM_SCALES[scale >= 0 && scale < 5 ? scale : 2], e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At fit zoom, scrolls are left unconsumed; flings turn the pages instead.
				if (zoom <= fitZoom * 1.01f) return false;
				int speed = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("zoom_scroll_speed2", 2);
				float factor = SCROLL_SPEEDS[speed >= 0 && speed < 5 ? speed : 2];
				// The distances are the previous position minus the current one, so they are
				// negated to move the content with the finger. Example: speed setting 4 doubles
				// the motion.
				panBy(-distanceX * factor, -distanceY * factor);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling turns the page only at fit zoom, with no animation running, and when it
				// is more horizontal than vertical.
				if (zoom > fitZoom * 1.01f || animating || Math.abs(velocityX) < Math.abs(velocityY)) return false;
				pageTurnedByUser = true;
				// 左開きは左へはらうと次のページ、右開きは右へはらうと次のページ
				if ((velocityX < 0) != isRightBound()) {
					goToNextPage();
				} else {
					goToPreviousPage();
				}
				return true;
			}
		}
	}

	/** 切り抜き範囲の画像を保存する（ScrapMaker）。 */
	public final void saveClip() {
		// Mode 7 marks a save in progress. ScrapMaker runs on its own thread while the progress
		// dialog is shown.
		viewMode = 7;
		handler.post(new app.viewer2.ProgressDialogTask(this, getString(R.string.viewer_clip_saving)));
		new Thread(new app.viewer2.ScrapMaker(this)).start();
	}

	/** 切り抜きモードで記事をタップしたら、サーバーにある記事の画像を切り抜きとして保存する */
	public final void saveArticleScrap(float x, float y) {
		// Without an article index there are no article regions, so the tap does nothing.
		if (contentInfo == null) return;
		int[] pages = getAdjacentIndices();
		float[] m = new float[9];
		imageMatrix.getValues(m);
		float left = 0;
		for (int slot = 0; slot < 2; slot++) {
			int page = pages[slot];
			ContentIndex.ArticleGroup group = page >= 0 ? ContentLoader.findPage(contentInfo, book.items.get(page).pageId) : null;
			// Converts the tap to page-image pixels for each slot, as onReadStop does, because the
			// article regions are in that space.
			int px = (int) ((x - m[Matrix.MTRANS_X]) / zoom - left);
			int py = (int) ((y - m[Matrix.MTRANS_Y]) / zoom);
			for (int i = 0; group != null && i < group.articles.size(); i++) {
				ContentIndex.ArticleItem article = group.articles.get(i);
				// Articles with no image reference or no regions cannot be scrapped and are passed
				// over.
				if (article.reference == null || article.reference.equals("") || article.objects == null) continue;
				for (ContentIndex.ObjectRegions object : article.objects) {
					for (Rect region : object.regions) {
						if (region.contains(px, py)) {
							scrapRequest = new ScrapRequest();
							scrapRequest.target = new ScrapTarget();
							scrapRequest.target.fileName = article.refName;
							scrapRequest.target.url = article.reference;
							// The first matching region wins. The callback is handed to
							// ScrapSaveTask on a new thread.
							new Thread(new app.viewer2.ScrapSaveTask(this, new ScrapSaveCallback())).start();
							return;
						}
					}
				}
			}
			left += slot == 0 ? pageView.leftSlotWidth(pages) : 0;
		}
	}

	public static byte[] readBytes(String path) {
		File file = new File(path);
		// The buffer is sized from the file length, and the loop handles short reads. End of
		// stream stops early and leaves the rest zero-filled; any error, including a missing file,
		// returns null.
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) break;
				read += n;
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** 右のメニュー */
	public static class ViewerMenuListener implements MenuView.OnMenuItemSelectedListener {
		/**
		 * These ids are the ones passed to menuView.addItem in setUpMenu.
		 */
		public static final int TERMS = 1;
		public static final int READER_INFO = 2;
		public static final int CLIP = 3;
		public static final int BACKNUMBER = 4;
		public final ImageViewerAct viewer;

		public ViewerMenuListener(ImageViewerAct viewer) {
			this.viewer = viewer;
		}

		@Override
		public void onMenuItemSelected(int menuId) {
			// The drawer is closed before any action, so it is not left over a new screen or over
			// clip mode.
			viewer.drawerLayout.closeDrawer(Gravity.RIGHT);
			switch (menuId) {
			case TERMS: {
				String url = viewer.config.settings.agreeTextUrl;
				// The terms file is stored under the app's storage tmp directory, named after the
				// url's last segment.
				String path = FileUtil.getStoragePath(viewer.appContext, false) + viewer.config.rootDir + "tmp/"
						+ url.substring(url.lastIndexOf("/") + 1);
				AgreementPrefs.sendAgreement(viewer.appContext, url, path, viewer.config.key, "00000000",
						viewer.config.appName, new ViewerAgreementCallback(viewer));
				break;
			}
			case READER_INFO:
				UserInfo.showAttributeDialog(viewer, new ViewerAttributeDialogListener(viewer));
				break;
			case CLIP:
				// Mode 6 makes PageView treat touches as clip selection. The bars are hidden while
				// the user selects.
				viewer.viewMode = 6;
				viewer.hideBars();
				Toast.makeText(viewer, R.string.viewer_clip_hint, Toast.LENGTH_SHORT).show();
				break;
			case BACKNUMBER: {
				Intent intent = new Intent(viewer, BacknumberAct.class);
				intent.putExtra("media_code", viewer.book.magazineCode);
				intent.putExtra("content_date", viewer.book.date);
				intent.putExtra("canScrapMedia", viewer.canScrapMedia);
				intent.putExtra("scrapType", viewer.scrapType);
				viewer.startActivity(intent);
				viewer.overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
				break;
			}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// ページ一覧（画面下の帯）

	public class PageAdapter extends BaseAdapter {
		/** 色を付け直すページ */
		public HashSet<Integer> selectedPages = new HashSet<Integer>();

		@Override
		public int getCount() {
			return book.items.size();
		}

		@Override
		public Object getItem(int position) {
			return book.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call.
			View view = getLayoutInflater().inflate(R.layout.pagelist_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.thumbimage);
			// LayoutParams sizes are in pixels.
			image.setLayoutParams(new LinearLayout.LayoutParams(56, 76));
			// The thumbnail is the low-res page image, used only once its file is checked and the
			// page view exists. Otherwise a loading image is shown.
			Bitmap thumb = bookReader.primaryDone[position]
					? pageView != null ? pageView.pageBitmap(position, 0, book.items.get(position).images.lowRes) : null
					: null;
			if (thumb != null) {
				image.setImageBitmap(thumb);
			} else {
				image.setImageResource(R.drawable.loading);
			}
			TextView text = (TextView) view.findViewById(R.id.thumbtext);
			text.setText(String.valueOf(position + 1));
			text.setTextColor(Color.WHITE);
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			// Every data change, such as each finished low-res download, clears selectedPages and
			// refreshes the strip.
			super.notifyDataSetChanged();
			selectedPages.clear();
			pageList.refreshViews();
		}
	}
}
