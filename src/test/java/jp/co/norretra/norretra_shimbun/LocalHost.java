package jp.co.norretra.norretra_shimbun;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.ad.log.AppDbHelper;
import app.ad.log.HeatmapDbHelper;
import app.base.PendingIntentQueue;
import app.device.HttpClientHolder;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import jp.co.norretra.norretra_shimbun.top.TopAct;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;
import localserver.LocalContentServer;
import okhttp3.HttpUrl;
import okhttp3.Request;
import playstore.PlayBillingService;

/**
 * What the start and the tests put around the app: the local content server, the app's HTTP client
 * pointed at it (the app's own URLs stay as written), the Play billing stand-in, and Firebase
 * started as the library's init provider does on a device.
 */
public final class LocalHost {

	public static LocalContentServer start(Application app) throws IOException {
		LocalContentServer server = LocalContentServer.start();
		final int port = server.port();
		HttpClientHolder.INSTANCE = new HttpClientHolder();
		HttpClientHolder.INSTANCE.client = HttpClientHolder.INSTANCE.client.newBuilder().addInterceptor(chain -> {
			Request request = chain.request();
			HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
			return chain.proceed(request.newBuilder().url(url).build());
		}).build();
		PlayBillingService.install(app);
		// A touch-screen phone without a SIM card (it reports an empty operator name).
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
		// Each test is a new process: no singletons left from an earlier one.
		AppDbHelper.instance = null;
		HeatmapDbHelper.instance = null;
		PendingIntentQueue.queue.clear();
		// Robolectric creates no content providers, so FirebaseInitProvider's work is done here.
		FirebaseApp.clearInstancesForTest();
		FirebaseApp.initializeApp(app);
		return server;
	}

	/**
	 * Starts the app as a returning user (terms agreed, dialogs seen) and returns the intent with which
	 * TopAct starts the home screen.
	 */
	public static Intent startUp(Application app) throws InterruptedException {
		app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("has_agreed", true)
				.putString("agreement_version", "0001").putBoolean("has_sent", true).commit();
		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putBoolean("is_displayed", true).commit();
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("lase_osirase_id", "1").commit();
		Robolectric.buildActivity(TopAct.class).setup();
		Intent[] home = new Intent[1];
		waitFor(() -> (home[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
		return home[0];
	}

	/** Opens the home screen with TopAct's intent and waits until its list of editions is shown. */
	public static HomeAct openHome(Intent intent) throws InterruptedException {
		HomeAct home = Robolectric.buildActivity(HomeAct.class, intent).setup().get();
		waitFor(() -> home.gridAdapter.getCount() > 0 && home.gridView.getChildCount() == home.gridAdapter.getCount());
		return home;
	}

	/** Taps Home's tile (0: A, right-to-left; 1: B, left-to-right; 2, 3: links) and returns the intent Home starts. */
	public static Intent tapTile(HomeAct home, int position) throws InterruptedException {
		// Home drops a tap within 500 ms of the last one.
		waitFor(() -> System.currentTimeMillis() - home.lastClickTime >= 500);
		home.gridView.performItemClick(home.gridView.getChildAt(position), position, 0);
		Intent[] viewer = new Intent[1];
		waitFor(() -> (viewer[0] = Shadows.shadowOf(home.getApplication()).getNextStartedActivity()) != null);
		return viewer[0];
	}

	/** Starts the viewer with Home's intent and waits until its page is shown. */
	public static ImageViewerAct openViewer(Intent intent) throws InterruptedException {
		ImageViewerAct viewer = Robolectric.buildActivity(ImageViewerAct.class, intent).setup().get();
		waitFor(() -> draw(viewer) && viewer.bookReader != null && viewer.bookReader.primaryDone[viewer.currentPage]);
		return viewer;
	}

	/** Draws the activity's screen as a display would (this runs scroll animations such as drawers); true. */
	public static boolean draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A display's frame sets the drawing time that view animations run on.
		try {
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(decor);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	/** Runs the main looper (its clock with real time) until the condition holds; fails after 30 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	/** A fling across the middle of the screen, to the left or to the right. */
	public static void swipe(Activity activity, boolean left) {
		drag(activity, left ? 0.8f : 0.2f, 0.5f, left ? 0.2f : 0.8f, 0.5f);
	}

	/** A finger drawn in 100 ms from one point to another, given as fractions of the screen's width and height. */
	public static void drag(Activity activity, float x1, float y1, float x2, float y2) {
		View content = activity.findViewById(android.R.id.content);
		float w = content.getWidth(), h = content.getHeight();
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
		for (int i = 1; i <= 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * i / 5) * w, (y1 + (y2 - y1) * i / 5) * h, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
	}

	/** A tap at a point given as fractions of the screen's width and height. */
	public static void touch(Activity activity, float x, float y) {
		View content = activity.findViewById(android.R.id.content);
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, content.getWidth() * x, content.getHeight() * y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, content.getWidth() * x, content.getHeight() * y, 0));
	}

	/** Two quick taps on the middle of the screen. */
	public static void doubleTap(Activity activity) {
		View content = activity.findViewById(android.R.id.content);
		float x = content.getWidth() / 2f, y = content.getHeight() / 2f;
		long first = SystemClock.uptimeMillis();
		for (long down : new long[] {first, first + 100}) {
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
		}
	}
}
