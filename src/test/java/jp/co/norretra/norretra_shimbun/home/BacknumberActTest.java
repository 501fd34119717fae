/*
 * Opens the back-number list the way a reader does: home tile 0, the viewer, then the viewer's
 * menu, with each started intent read back and its activity built by hand. The tests check the
 * cell titles and badges, that a tap opens that edition with the list queued to come back to, and
 * that an offline start with no cached list shows the error dialog and closes. Each test has its
 * own server, which is stopped afterwards.
 */
package jp.co.norretra.norretra_shimbun.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.base.PendingIntentQueue;
import app.config.AppConfig;
import app.config.AppContainer;
import app.device.FileUtil;
import app.home.helpers.BacknumberGridFragment;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;
import localserver.LocalContentServer;

/** The back-number list, opened from the viewer's menu as a reader opens it. */
@RunWith(RobolectricTestRunner.class)
public class BacknumberActTest {

	Application app;
	LocalContentServer server;
	HomeAct home;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = LocalHost.start(app);
		home = LocalHost.openHome(LocalHost.startUp(app));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Takes the next started intent off the app's record, so consecutive calls return consecutive
	 * starts; it fails after 30 s if none comes.
	 */
	Intent started() throws InterruptedException {
		Intent[] started = new Intent[1];
		LocalHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The back-number list of the morning paper (A, paid), opened from its viewer's menu, with its cells shown. */
	BacknumberGridFragment openList() throws InterruptedException {
		ImageViewerAct viewer = LocalHost.openViewer(LocalHost.tapTile(home, 0));
		// The menu item is triggered straight through the listener; the BacknumberAct intent it
		// starts is read by started().
		new ImageViewerAct.ViewerMenuListener(viewer).onMenuItemSelected(ImageViewerAct.ViewerMenuListener.BACKNUMBER);
		BacknumberAct list = Robolectric.buildActivity(BacknumberAct.class, started()).setup().get();
		// The fragment and its adapter appear later, so both are awaited before the cast.
		LocalHost.waitFor(() -> list.contentFragment != null && ((BacknumberGridFragment) list.contentFragment).adapter != null);
		BacknumberGridFragment grid = (BacknumberGridFragment) list.contentFragment;
		// Drawing lays out the grid; equal counts mean every edition has a cell.
		LocalHost.waitFor(() -> LocalHost.draw(list) && grid.gridView.getChildCount() == grid.adapter.getCount());
		return grid;
	}

	@Test
	public void theListShowsThatMediumsPastEditionsWithPaidBadges() throws Exception {
		BacknumberGridFragment grid = openList();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.gridView.getChildCount(); i++) {
			View cell = grid.gridView.getChildAt(i);
			titles.add(((TextView) cell.findViewById(R.id.backnumber_grid_thumbtext)).getText().toString());
			assertEquals(View.VISIBLE, cell.findViewById(R.id.backnumber_grid_tasukiimage).getVisibility());
		}
		// Newest first: the 16th, 15th and 14th.
		assertEquals(List.of("サンプル新聞 朝刊 2026年12月16日", "サンプル新聞 朝刊 2026年12月15日", "サンプル新聞 朝刊 2026年12月14日"), titles);
	}

	@Test
	public void aTapOpensThatEditionAndClosingItReturnsToTheList() throws Exception {
		BacknumberGridFragment grid = openList();
		// Position 1 is the 15th's cell.
		grid.gridView.performItemClick(grid.gridView.getChildAt(1), 1, 0);
		Intent viewer = started();

		assertEquals(ImageViewerAct.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getStringExtra("contentJsonUrl").contains("/contents/A/20261215/"));
		// The list's intent is queued so that closing the viewer can return to it.
		assertEquals(BacknumberAct.class.getName(), PendingIntentQueue.queue.peek().getComponent().getClassName());
		ImageViewerAct.closeViewer(LocalHost.openViewer(viewer));
		assertEquals(BacknumberAct.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void offlineWithoutTheCachedListItShowsTheErrorAndCloses() throws Exception {
		AppConfig config = ((AppContainer) app).config;
		String url = config.settings.backnumberUrl;
		// The cached list's file name is the last path segment of backnumberUrl, under the storage
		// path, contentsDir and A/; a URL ending in /list.json gives A/list.json.
		new File(FileUtil.getStoragePath(app, false) + config.contentsDir + "A/" + url.substring(url.lastIndexOf('/') + 1)).delete();
		// With no active network, the list can come neither from the server nor from the cache.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BacknumberAct list = Robolectric.buildActivity(BacknumberAct.class,
				new Intent(app, BacknumberAct.class).putExtra("media_code", "A")).setup().get();
		LocalHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("データ取得エラー", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());

		// The negative button must both dismiss the dialog and finish the activity.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		LocalHost.waitFor(list::isFinishing);
	}
}
