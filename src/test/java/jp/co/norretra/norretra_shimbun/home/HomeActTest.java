/*
 * Tests the home screen under Robolectric against a local content server. Before each test, the
 * server starts and the app's startup runs to produce the home intent; each test then opens home
 * and checks what it lists, starts or stores. The helpers read state straight from the activity's
 * fields (grid adapter, grid children's view holders, headline items) and from the shadow
 * application's queue of started activities. mediaList builds a replacement media-list response,
 * so a test can change what the server returns before a reload. The server is stopped after each
 * test.
 */
package jp.co.norretra.norretra_shimbun.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing.PurchaseStorage;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.WebSiteAct;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;
import localserver.LocalContentServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActTest {

	/**
	 * Set fresh before every test; homeIntent is what the startup produced, and a test may add
	 * extras to it before opening home.
	 */
	Application app;
	LocalContentServer server;
	Intent homeIntent;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The server is started first so that the startup call below can reach it.
		server = LocalHost.start(app);
		homeIntent = LocalHost.startUp(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Collects item names in adapter order from the adapter itself, not from drawn views.
	 */
	static List<String> names(HomeAct home) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < home.gridAdapter.getCount(); i++) names.add(home.gridAdapter.getItem(i).name);
		return names;
	}

	/**
	 * Returns the drawable resource the tile's badge was created from, or 0 when the badge is
	 * hidden. position indexes the grid's current child views, so the grid must be laid out with
	 * that tile on screen.
	 */
	static int badge(HomeAct home, int position) {
		HomeAct.GridViewHolder holder = (HomeAct.GridViewHolder) home.gridView.getChildAt(position).getTag();
		return holder.tagImage.getVisibility() == View.VISIBLE ? shadowOf(holder.tagImage.getDrawable()).getCreatedFromResId() : 0;
	}

	/**
	 * Pops one entry from the shadow application's queue of started activities, or returns null if
	 * the queue is empty; each call consumes what it returns.
	 */
	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** A media list with one item of each given medium ("code:name:pay"). */
	String mediaList(String... items) {
		// Each item splits into at most three fields on ':', so the pay field may contain a colon
		// but code and name may not. For "C:特別号:0" the result holds one entry with mediacd C, that
		// name and pay 0, plus a thumbnail URL and content JSON URLs under medium C. The brace
		// tokens are written literally.
		StringBuilder list = new StringBuilder();
		for (String item : items) {
			String[] f = item.split(":", 3);
			String json = "{base}/contents/" + f[0] + "/20261216/hd.json";
			// The separator goes before every entry except the first, which keeps the JSON array
			// valid.
			list.append(list.length() > 0 ? "," : "").append("{\"mediacd\":\"").append(f[0]).append("\",\"medianame\":\"").append(f[1])
					.append("\",\"contentid\":\"x\",\"contentname\":\"x\",\"contentdate\":\"20261216\",\"starttime\":\"\",\"endtime\":\"\",")
					.append("\"contentver\":\"1\",\"pay\":\"").append(f[2]).append("\",\"suggest\":\"0\",\"new\":\"1\",\"icontype\":\"0\",")
					.append("\"backnumber\":\"1\",\"printcopyright\":\"\",\"buyend\":\"0\",\"notbuymsg\":\"\",\"contentimgurl\":\"{base}/thumb/")
					.append(f[0]).append("_20261216.png\",\"contentjsonurl\":\"").append(json).append("\",\"sdcontentjsonurl\":\"").append(json)
					.append("\",\"msg\":\"\",\"submedia\":\"0\"}");
		}
		// All entries go into a single group inside an envelope whose resultstatus is 1.
		return "{\"servertime\":\"{servertime}\",\"resultstatus\":\"1\",\"reqtoken\":\"{reqtoken}\",\"medias\":[{\"groupname\":\"新聞\",\"mediadata\":["
				+ list + "]}]}";
	}

	@Test
	public void listsTheServersEditionsWithTheirBadgesAndThumbnails() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);

		assertEquals(List.of("サンプル新聞 朝刊", "サンプル新聞 夕刊", "特集ページ", "提携サイト"), names(home));
		assertEquals(R.drawable.paid_content, badge(home, 0));
		assertEquals(R.drawable.free_content, badge(home, 1));
		// The check waits until the thumbnail of medium B has been requested exactly once.
		LocalHost.waitFor(() -> server.requests("/thumb/B_20261216.png").size() == 1);
		// Only two of the four listed entries reach the headline list.
		assertEquals(2, home.headLineItems.size());
	}

	@Test
	public void reloadShowsTheChangedList() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		// The override must be in place before the left toolbar button is clicked, since that
		// click fetches the list again; waitFor then polls until the grid holds only the new
		// entry.
		server.override(LocalContentServer.MEDIA_PATH, mediaList("C:特別号:0"));
		home.findViewById(R.id.home_newspaper_toolbar_button_left).performClick();
		LocalHost.waitFor(() -> names(home).equals(List.of("特別号")));
	}

	@Test
	public void offlineTheCachedListIsShown() throws Exception {
		LocalHost.openHome(homeIntent);
		// With no active network, the second open cannot reach the server, so the same four names
		// must come from what the first open kept.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(List.of("サンプル新聞 朝刊", "サンプル新聞 夕刊", "特集ページ", "提携サイト"), names(LocalHost.openHome(homeIntent)));
	}

	@Test
	public void sideMenuListsItsItemsClosesWithBackAndStartsItsScreens() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		home.findViewById(R.id.home_newspaper_toolbar_button_right).performClick();
		// Drawer gravity 5 is Gravity.RIGHT; each poll calls LocalHost.draw before it reads the
		// drawer state.
		LocalHost.waitFor(() -> LocalHost.draw(home) && home.drawerLayout.isDrawerOpen(5));
		assertEquals(12, home.menuView.adapter.getCount());
		// Back while the drawer is open must only close the drawer; isFinishing staying false
		// shows the activity was not left.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LocalHost.waitFor(() -> LocalHost.draw(home) && !home.drawerLayout.isDrawerOpen(5));
		assertFalse(home.isFinishing());

		// Selecting id 13 directly through the listener must start the viewer settings screen.
		home.menuListener.onMenuItemSelected(13);
		assertEquals(ViewerConfigAct.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void headlineTapOpensItsEditionLikeATile() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		// The index stays negative until a headline is shown, so the test waits before it reads
		// which medium the headline belongs to.
		LocalHost.waitFor(() -> home.headLineView.index >= 0);
		String media = home.headLineItems.get(home.headLineView.index).mediaCode;
		home.headLineView.textView.performClick();
		// A one-element array lets the lambda store the intent, since a lambda can capture only
		// effectively final locals.
		Intent[] viewer = new Intent[1];
		LocalHost.waitFor(() -> (viewer[0] = nextStarted()) != null);

		assertEquals(ImageViewerAct.class.getName(), viewer[0].getComponent().getClassName());
		assertTrue(viewer[0].getStringExtra("contentJsonUrl").contains("/contents/" + media + "/20261216/"));
		// isFreeMedia must be true for medium B and false for any other medium.
		assertEquals(media.equals("B"), viewer[0].getBooleanExtra("isFreeMedia", false));
	}

	@Test
	public void deepLinkOpensTheEditionItNamesOnce() throws Exception {
		// The deep link names medium A; after opening that edition, home must clear urlScheme so
		// that it does not open the edition again.
		homeIntent.putExtra("urlscheme", "norretra://open?md=A&dt=20261216");
		HomeAct home = LocalHost.openHome(homeIntent);
		Intent[] viewer = new Intent[1];
		LocalHost.waitFor(() -> (viewer[0] = nextStarted()) != null);

		assertTrue(viewer[0].getStringExtra("contentJsonUrl").contains("/contents/A/20261216/"));
		assertEquals(null, home.urlScheme);
	}

	@Test
	public void linkTilesOpenTheInAppBrowserAnOutsideLinkFallingBackToItsSecond() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		// Tiles 2 and 3 are the two link tiles, and both must open WebSiteAct on the same link
		// page.
		for (int tile = 2; tile <= 3; tile++) {
			Intent site = LocalHost.tapTile(home, tile);

			assertEquals(WebSiteAct.class.getName(), site.getComponent().getClassName());
			assertTrue(site.getStringExtra("url").endsWith("/web/link.html"));
		}
	}

	@Test
	public void resumingAsksTheStoreAndForgetsPurchasesItNoLongerReports() throws Exception {
		// A stored token that the store no longer reports; opening home must leave the stored list
		// empty.
		ArrayList<String> old = new ArrayList<>(List.of("monthly_all"));
		PurchaseStorage.savePurchaseTokens(app, old);
		LocalHost.openHome(homeIntent);

		LocalHost.waitFor(() -> PurchaseStorage.loadPurchaseTokens(app).isEmpty());
	}
}
