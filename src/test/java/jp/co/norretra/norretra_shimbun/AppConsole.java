/*
 * Drives the app inside a Robolectric test as an interactive console: run boots it, then reads one
 * command a line from standard input, runs it through execute, waits in settle and prints the
 * screen with print. The app's activities live in the stack list, with the foreground one last;
 * startActivity, remove and updateStack move them through their lifecycles and hand results back
 * in place of the system's task handling. settle and pass advance the main looper in 50 ms steps
 * and call updateStack on each, so activities the app starts or finishes are picked up between
 * commands. Screens are printed as text trees from render, which is also the fingerprint settle
 * compares.
 */
package jp.co.norretra.norretra_shimbun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import jp.co.norretra.norretra_shimbun.top.TopAct;
import localserver.LocalContentServer;
import pushserver.PushSender;

/**
 * The start: boots the app on Robolectric with the local content server, launches TopAct and runs
 * typed commands (one a line) from standard input, printing the screen after each one.
 * Each command also prints what the local server received to keep (posts and log uploads).
 * Commands: tap X | item ID N | type ID TEXT | back | menu | swipe left|right | rotate |
 * push K=V ... | wait MS | shot FILE | quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {

	/**
	 * Runs the test class through JUnitCore so the console starts as a plain program; each
	 * failure's trace is printed after "! ", and the exit code is 1 if any failed.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppConsole.class);
		result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** An activity of the app's task, with who started it for a result. */
	static class Screen {
		/**
		 * Drives this activity's lifecycle; controller.get() is the activity itself.
		 */
		ActivityController<? extends Activity> controller;
		/**
		 * Receives onActivityResult when this screen finishes; null when nothing waits for a
		 * result.
		 */
		Activity caller;
		/**
		 * Negative (the -1 used for launches) means no result is wanted, since deliveries require
		 * requestCode >= 0.
		 */
		int requestCode;
		Intent intent;
	}

	/**
	 * Start order, the last element is the foreground screen; top() reads that end.
	 */
	final List<Screen> stack = new ArrayList<>();
	Application app;
	LocalContentServer server;
	/**
	 * Toggled by rotate to pick the next orientation qualifier.
	 */
	boolean landscape;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Native graphics set up their JNI constants on first use; do it on this thread, not on an app worker.
		java.io.File warmUp = new java.io.File(app.getCacheDir(), "warmup.png");
		try (FileOutputStream out = new FileOutputStream(warmUp)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Decoding the file back and copying its one ARGB_8888 pixel, exactly the 4 bytes
		// allocated, sets up the decode path on this thread as well.
		android.graphics.BitmapFactory.decodeFile(warmUp.getPath()).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		server = LocalHost.start(app);
		Intent start = new Intent(Intent.ACTION_MAIN).setClass(app, TopAct.class);
		// No caller and request code -1: the first screen returns no result.
		startActivity(start, null, -1);
		// Settling before the first print shows the launched screen only once it has stopped
		// changing.
		settle();
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank lines and # comments are skipped without echo, settle or print.
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.equals("quit")) break;
			System.out.println("> " + line);
			try {
				execute(line);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			settle();
			print();
		}
		server.stop();
	}

	// ------------------------------------------------------------------ commands

	void execute(String line) throws Exception {
		// Once the last activity is gone every command fails here, even wait.
		if (stack.isEmpty()) throw new IllegalStateException("the app has closed");
		// At most three words, so type keeps spaces in its text: "type query hello world" gives
		// words[2] = "hello world"; tap uses the rest of the line instead, so "tap Sign in" looks
		// for "Sign in".
		String[] words = line.split("\\s+", 3);
		switch (words[0]) {
		case "tap":
			View target = find(line.substring(4).trim());
			// If no shown view matches, a list may hold the row off screen: scroll it into view
			// and search once more.
			if (target == null && scrollTo(line.substring(4).trim())) target = find(line.substring(4).trim());
			if (target == null) throw new IllegalArgumentException("nothing to tap: " + line.substring(4).trim());
			tap(target);
			break;
		case "item": {
			AdapterView<?> list = (AdapterView<?>) findById(words[1]);
			int position = Integer.parseInt(words[2]);
			// Spinners only change selection; a click would open their popup instead.
			if (list instanceof android.widget.AbsSpinner) {
				list.setSelection(position);
				break;
			}
			// Children of an AdapterView cover only visible rows: position 12 with first visible
			// 10 is child 2.
			View child = list.getChildAt(position - list.getFirstVisiblePosition());
			// A row off screen is built from the adapter without a parent so the click still gets
			// a view.
			if (child == null) child = list.getAdapter().getView(position, null, list);
			list.performItemClick(child, position, list.getAdapter().getItemId(position));
			break;
		}
		case "type":
			((EditText) findById(words[1])).setText(words.length > 2 ? words[2] : "");
			break;
		case "back":
			// An open dialog takes back before the activity, the latest shown one first.
			Dialog dialog = topDialog();
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				key(KeyEvent.KEYCODE_BACK);
			}
			break;
		case "menu":
			key(KeyEvent.KEYCODE_MENU);
			break;
		case "swipe":
			// Only "left" swipes left; any other word swipes right.
			LocalHost.swipe(top().controller.get(), words[1].equals("left"));
			break;
		case "drag": {
			String[] p = line.substring(5).trim().split("\\s+");
			// Four percentages, start x and y then end x and y, each divided by 100: "drag 10 50
			// 90 50" passes 0.1, 0.5, 0.9, 0.5.
			LocalHost.drag(top().controller.get(), Float.parseFloat(p[0]) / 100f, Float.parseFloat(p[1]) / 100f, Float.parseFloat(p[2]) / 100f, Float.parseFloat(p[3]) / 100f);
			break;
		}
		case "touch":
			LocalHost.touch(top().controller.get(), Float.parseFloat(words[1]) / 100f, Float.parseFloat(words[2]) / 100f);
			break;
		case "doubletap":
			LocalHost.doubleTap(top().controller.get());
			break;
		case "rotate":
			// Rotation only reaches the top activity; screens below get no configuration change
			// here.
			landscape = !landscape;
			RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
			Screen top = top();
			top.controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
			break;
		case "push": {
			Map<String, String> data = new HashMap<>();
			// Each pair splits at its first '=', and '+' becomes a space: "title=Hello+world"
			// gives title "Hello world"; a pair without '=' throws and is reported by the loop.
			for (String pair : line.substring(5).trim().split("\\s+")) {
				int eq = pair.indexOf('=');
				data.put(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
			}
			PushSender.send(app, data);
			break;
		}
		case "notification": {
			List<Notification> shown = notifications();
			if (shown.isEmpty()) throw new IllegalArgumentException("no notification");
			// Opens the newest notification's saved intent as a fresh launch with no caller, as a
			// tap on it would.
			startActivity(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent(), null, -1);
			break;
		}
		case "wait":
			// Time advances in 50 ms steps, so 120 becomes three steps, 150 ms.
			pass(Long.parseLong(words[1]));
			break;
		case "shot":
			shot(words[1]);
			break;
		default:
			throw new IllegalArgumentException("unknown command");
		}
	}

	/** A click on the view, or on the nearest clickable one around it; inside a list or grid, on its item. */
	void tap(View target) {
		// Walks from the target up through its parents: the first view whose parent is an
		// AdapterView gets an item click, checked before whether that same view is clickable;
		// otherwise the first clickable one gets the click.
		for (View view = target; view.getParent() instanceof View; view = (View) view.getParent()) {
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getAdapter().getItemId(position));
				return;
			}
			if (view.isClickable()) {
				view.performClick();
				return;
			}
		}
		// No adapter parent or clickable view on the way up: the target is clicked itself.
		target.performClick();
	}

	void key(int code) {
		Activity activity = top().controller.get();
		// Down then up, both to the activity, as a key press on a device arrives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** A fling across the content, 60 % of its width in 100 ms. */
	void shot(String file) throws Exception {
		// Saves the top screen as a PNG: the activity's decor first, then every showing dialog
		// centred over it; a 1080 wide decor with an 800 wide dialog shifts it by 140.
		View decor = top().controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog d : dialogs()) {
			View view = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
	}

	// ------------------------------------------------------------------ activities

	Screen top() {
		// Throws on an empty stack, so callers check isEmpty first.
		return stack.get(stack.size() - 1);
	}

	void startActivity(Intent intent, Activity caller, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		// Intents without a component or for another package are only printed; nothing is pushed.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("(started outside the app: " + intent + ")");
			return;
		}
		// CLEAR_TOP drops the topmost screen of the same class and everything above it, without
		// results, and a new instance is then started.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass().getName().equals(component.getClassName())) {
					while (stack.size() > i) remove(stack.size() - 1, false);
					break;
				}
			}
		}
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		Screen below = stack.isEmpty() ? null : top();
		// The screen below is paused before the new one is created and stopped after it, in the
		// order a device uses.
		if (below != null) below.controller.pause();
		Screen screen = new Screen();
		// setup runs the new activity up to resumed and visible; focus is given so focus-dependent
		// code runs.
		screen.controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
		screen.caller = caller;
		screen.requestCode = requestCode;
		screen.intent = intent;
		stack.add(screen);
		// A screen already finishing is not stopped here; updateStack removes it.
		if (below != null && !below.controller.get().isFinishing()) below.controller.stop();
		// A result asked of a new task comes back at once, cancelled.
		if (caller != null && requestCode >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			deliverResult(caller, requestCode, Activity.RESULT_CANCELED, null);
			// Cleared so remove does not deliver a second result later.
			screen.caller = null;
		}
	}

	void remove(int index, boolean deliver) throws Exception {
		Screen screen = stack.remove(index);
		Activity activity = screen.controller.get();
		// Checked after the removal: the index equals the new size only when the screen was last.
		boolean wasTop = index == stack.size();
		// Only the top screen is still resumed; those below were already paused and stopped.
		if (wasTop) screen.controller.pause().stop();
		screen.controller.destroy();
		// A result reaches the caller only if it is still on the stack.
		if (deliver && screen.caller != null && screen.requestCode >= 0 && stack.stream().anyMatch(s -> s.controller.get() == screen.caller)) {
			deliverResult(screen.caller, screen.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			Activity below = top().controller.get();
			// The new top returns to resumed unless it is finishing too, in which case updateStack
			// removes it next.
			if (!below.isFinishing()) top().controller.restart().resume().windowFocusChanged(true);
		}
	}

	void deliverResult(Activity caller, int requestCode, int resultCode, Intent data) throws Exception {
		// onActivityResult is protected, so it is called through reflection.
		Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		method.setAccessible(true);
		method.invoke(caller, requestCode, resultCode, data);
	}

	/** Starts what the app started and removes what finished; true if anything changed. */
	boolean updateStack() throws Exception {
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		// Each start becomes the new top, so the loop then drains what that new activity started.
		while (!stack.isEmpty() && (next = shadowOf(top().controller.get()).getNextStartedActivityForResult()) != null) {
			// The same start is also taken off the application's queue.
			shadowOf(app).getNextStartedActivity();
			startActivity(next.intent, top().controller.get(), next.requestCode);
			changed = true;
		}
		// Walks down from the top so a removal never shifts an index still to be visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
				remove(i, true);
				changed = true;
			}
		}
		return changed;
	}

	// ------------------------------------------------------------------ waiting

	void pass(long millis) throws Exception {
		// Each step sleeps in real time for background threads and advances the main looper clock
		// by the same 50 ms.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			updateStack();
		}
	}

	/** Lets the main looper and the app's threads settle: the screen stays the same and no app thread works. */
	void settle() throws Exception {
		String last = null;
		int stable = 0, needed = 8;
		long end = System.currentTimeMillis() + 60_000;
		// Gives up without error after 60 s of real time or when the app closes.
		while (System.currentTimeMillis() < end && !stack.isEmpty()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			boolean changed = updateStack();
			if (stack.isEmpty()) break;
			// A page load's callbacks hide the progress 500 ms later: wait for that too.
			if (refreshDisplay()) needed = 14;
			String now = render();
			// Needs that many rounds in a row with no stack change, the same text and no busy app
			// thread: 8 rounds are 400 ms, 14 after a page load are 700 ms, past the 500 ms delay.
			if (!changed && now.equals(last) && !appThreadsBusy()) {
				if (++stable >= needed) return;
			} else {
				stable = 0;
			}
			last = now;
		}
	}

	/**
	 * Reused between draws and recreated only when the decor size changes, as after a rotate.
	 */
	Bitmap display;

	/** Draws the screen as a display would, which also runs the views' scroll animations (drawers, pagers). */
	boolean refreshDisplay() throws Exception {
		View decor = top().controller.get().getWindow().getDecorView();
		// Before layout the decor has no size and a bitmap could not be made.
		if (decor.getWidth() == 0 || decor.getHeight() == 0) return false;
		if (display == null || display.getWidth() != decor.getWidth() || display.getHeight() != decor.getHeight()) {
			display = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		}
		decor.draw(new Canvas(display));
		return loadPages(decor);
	}

	/**
	 * Weak keys let destroyed pages drop out; render reads the URL from here.
	 */
	final Map<WebView, String> pages = new java.util.WeakHashMap<>();

	/**
	 * Robolectric's WebView loads nothing; each loadUrl is reported to the page's client as started and finished,
	 * as a device would, and the page stays listed. True if a load was reported.
	 */
	boolean loadPages(View view) throws Exception {
		boolean loaded = false;
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			String url = shadowOf(web).getLastLoadedUrl();
			WebViewClient client = shadowOf(web).getWebViewClient();
			if (url != null && client != null) {
				pages.put(web, url);
				// Clearing the recorded URL means the next draw reports only a new loadUrl, not
				// the same one again.
				java.lang.reflect.Field last = shadowOf(web).getClass().getDeclaredField("lastUrl");
				last.setAccessible(true);
				last.set(shadowOf(web), null);
				client.onPageStarted(web, url, null);
				client.onPageFinished(web, url);
				loaded = true;
			}
		} else if (view instanceof ViewGroup) {
			// |= visits every child, so pages in several web views are all reported.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) loaded |= loadPages(((ViewGroup) view).getChildAt(i));
		}
		return loaded;
	}

	static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			String name = t.getName();
			// Only threads named like Thread-N or AsyncTask # count as the app's; the console
			// thread is skipped.
			if (t == Thread.currentThread() || !(name.matches("Thread-\\d+") || name.startsWith("AsyncTask #"))) continue;
			Thread.State state = t.getState();
			// Runnable, sleeping or blocked counts as busy; a thread in WAITING does not.
			if (state == Thread.State.RUNNABLE || state == Thread.State.TIMED_WAITING || state == Thread.State.BLOCKED) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ the screen

	List<Dialog> dialogs() {
		List<Dialog> showing = new ArrayList<>();
		// The shadow lists every dialog ever shown in shown order; dismissed ones are dropped, so
		// the last entry is the topmost.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) showing.add(d);
		}
		return showing;
	}

	Dialog topDialog() {
		List<Dialog> showing = dialogs();
		return showing.isEmpty() ? null : showing.get(showing.size() - 1);
	}

	/**
	 * Counts already printed, so print reports only what is new.
	 */
	int toastsSeen, notificationsSeen;

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	void print() throws JSONException {
		// Several new toasts since the last print still show only the latest text.
		if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
		toastsSeen = ShadowToast.shownToastCount();
		List<Notification> shown = notifications();
		for (int i = notificationsSeen; i < shown.size(); i++) {
			System.out.println("(notification: " + shown.get(i).extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ shown.get(i).extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
		}
		notificationsSeen = shown.size();
		printSent();
		System.out.println(stack.isEmpty() ? "== (no activity: the app has closed)" : render());
		System.out.flush();
	}

	/** The server paths that keep what the app sends: encrypted posts, then the log and heatmap uploads. */
	static final String[] SENT = {"agree.jd", "attribute.jd", "contentdl.jd", "pushtoken.jd", "pushtype.jd", "adlog.jd", "scrap.jd", "log", "heatmap"};
	/** The device fields every post carries, left out of the printed line. */
	static final List<String> DEVICE_FIELDS = List.of("devid", "devtype", "timezone", "appver", "buildno", "locale", "pkg", "osver", "devmodel", "reqtoken", "devtime");
	/**
	 * Per path, how many received requests were already printed.
	 */
	final Map<String, Integer> sentSeen = new HashMap<>();

	/** One line for each request the server received since the last command, with its decoded fields or records. */
	void printSent() throws JSONException {
		for (String name : SENT) {
			String path = "/epaper/" + name;
			// .jd paths hold decoded form fields as maps; the others hold raw JSON upload text.
			List<?> received = name.endsWith(".jd") ? server.requests(path) : server.uploads(path);
			for (int i = sentSeen.getOrDefault(path, 0); i < received.size(); i++) {
				StringBuilder text = new StringBuilder(path);
				if (received.get(i) instanceof Map) {
					((Map<?, ?>) received.get(i)).forEach((k, v) -> {
						if (!DEVICE_FIELDS.contains(k)) text.append(' ').append(k).append('=').append(v);
					});
				} else {
					// an upload: its records, without the device and app fields around them
					JSONObject upload = new JSONObject((String) received.get(i));
					for (Iterator<String> keys = upload.keys(); keys.hasNext();) {
						String key = keys.next();
						// Only array values are printed, as the records of the upload.
						if (upload.get(key) instanceof JSONArray) text.append(' ').append(key).append('=').append(upload.get(key));
					}
				}
				// Lines longer than 300 characters are cut and end with "...".
				System.out.println("(server: " + (text.length() > 300 ? text.substring(0, 300) + "..." : text) + ")");
			}
			sentSeen.put(path, received.size());
		}
	}

	String render() {
		if (stack.isEmpty()) return "";
		// Dialogs come before the activity's own views; the same text serves settle as the change
		// fingerprint.
		StringBuilder out = new StringBuilder("== " + top().controller.get().getClass().getSimpleName() + "\n");
		for (Dialog d : dialogs()) {
			out.append("  [dialog]\n");
			describe(d.getWindow().getDecorView(), out, "    ");
		}
		describe(top().controller.get().getWindow().getDecorView(), out, "  ");
		return out.toString();
	}

	void describe(View view, StringBuilder out, String indent) {
		// Hidden views are skipped with their whole subtree.
		if (!view.isShown()) return;
		String label = label(view);
		if (view instanceof WebView) label = "(page " + pages.get(view) + ")";
		if (view instanceof Checkable) label = (((Checkable) view).isChecked() ? "(on) " : "(off) ") + (label == null ? "" : label);
		// Unlabelled views print no line but their children still do, with the same indent, so the
		// tree prints flat.
		if (label != null) out.append(indent).append(idName(view)).append(": ").append(label).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, indent);
		}
	}

	/** The view's text without icon-font glyphs, or its content description in brackets */
	static String label(View view) {
		// Private-use code points U+E000 to U+F8FF are removed; text that is left wins over the
		// description, with line breaks turned into spaces.
		String text = view instanceof TextView ? ((TextView) view).getText().toString().replaceAll("[\\uE000-\\uF8FF]", "").trim() : "";
		CharSequence description = view.getContentDescription();
		if (!text.isEmpty()) return text.replace('\n', ' ');
		return description != null && description.length() > 0 ? "[" + description + "]" : null;
	}

	String idName(View view) {
		// Views without an id, or with one that has no resource name, show as "-".
		if (view.getId() == View.NO_ID) return "-";
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "-";
		}
	}

	View find(String name) {
		List<View> roots = new ArrayList<>();
		// Each dialog is inserted at the front, so the last shown is searched first, then the
		// activity.
		for (Dialog d : dialogs()) roots.add(0, d.getWindow().getDecorView());
		roots.add(top().controller.get().getWindow().getDecorView());
		for (View root : roots) {
			View found = find(root, name);
			if (found != null) return found;
		}
		return null;
	}

	View find(View view, String name) {
		if (!view.isShown()) return null;
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		CharSequence description = view.getContentDescription();
		// Exact match on trimmed text, content description or id name; depth first, and the first
		// hit wins.
		if (name.equals(text) || (description != null && name.contentEquals(description)) || name.equals(idName(view))) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Scrolls a shown list to the row that holds the name, as a finger would; true if one does. */
	boolean scrollTo(String name) {
		List<View> views = new ArrayList<>();
		for (Dialog d : dialogs()) views.add(d.getWindow().getDecorView());
		views.add(top().controller.get().getWindow().getDecorView());
		// The list grows as it is walked, so views are searched breadth first; a ListView's own
		// children are not searched, its adapter rows are.
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (!view.isShown()) continue;
			if (view instanceof android.widget.ListView) {
				android.widget.ListView list = (android.widget.ListView) view;
				for (int p = 0; p < list.getCount(); p++) {
					// Every row is built from the adapter, so rows never laid out are found too.
					if (holds(list.getAdapter().getView(p, null, list), name)) {
						list.setSelection(p);
						// Idling the main looper lays out the selected row, so the second find can
						// see it.
						shadowOf(Looper.getMainLooper()).idle();
						return true;
					}
				}
			} else if (view instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
			}
		}
		return false;
	}

	static boolean holds(View view, String name) {
		// Matches exact trimmed text in the row or any view inside it.
		if (view instanceof TextView && name.equals(((TextView) view).getText().toString().trim())) return true;
		if (!(view instanceof ViewGroup)) return false;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), name)) return true;
		}
		return false;
	}

	View findById(String name) {
		// Goes through find, so text and content description match as well as id names.
		View view = find(name);
		if (view == null) throw new IllegalArgumentException("no view " + name);
		return view;
	}
}
