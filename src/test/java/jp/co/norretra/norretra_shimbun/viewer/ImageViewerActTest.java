/*
 * Exercises the edition viewer end to end under Robolectric, opened as the home screen opens it.
 * Each test starts a local content server and a home screen in setUp, taps a tile to get the
 * launch intent, and opens the viewer with it. It then checks pages, zoom, downloads, links, ads,
 * uploaded logs and the contents database. Tile 0 is an edition of medium A and tile 1 one of
 * medium B, as the record and log assertions show. Asynchronous effects are awaited with
 * LocalHost.waitFor conditions, and tearDown stops the server so the next test starts a fresh one.
 */
package jp.co.norretra.norretra_shimbun.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ad.log.AppDbHelper;
import app.ads.InterstitialAdConfig;
import app.api.EditionDetail;
import app.api.HotspotLink;
import app.billing.PurchaseDialogFragment;
import app.content.cache.ContentsDatabase;
import app.device.FileUtil;
import app.viewer2.RectMapper;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.WebSiteAct;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import jp.renrerel.viewer.viewer.MoviePlayerAct;
import localserver.LocalContentServer;

/** The viewer, opened the way Home opens it: a tile tap downloads the edition and starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActTest {

	Application app;
	/**
	 * Started before home is opened in setUp; the upload test reads what it received, and tearDown
	 * stops it.
	 */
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
	 * Returns the intent for the tile instead of starting the viewer, so a test can open the same
	 * edition twice, as the checksum test does.
	 */
	Intent tapTile(int position) throws InterruptedException {
		return LocalHost.tapTile(home, position);
	}

	ImageViewerAct open(Intent intent) throws InterruptedException {
		return LocalHost.openViewer(intent);
	}

	/**
	 * Rows of medium code and publish date sorted by medium code, so row 0 is A whenever A is
	 * recorded.
	 */
	String[][] records() {
		return new ContentsDatabase(app, "contents_db", null).rawQuery("SELECT cd_media, dt_ymd_publish FROM tbl_contents_info ORDER BY cd_media");
	}

	/**
	 * The content description names the visible page, for example "1" of 4 on the first page of
	 * tile 0's edition.
	 */
	String page(ImageViewerAct viewer) {
		return viewer.pageView.getContentDescription().toString();
	}

	@Test
	public void openingAnEditionRecordsItAndShowsItsFirstPage() throws Exception {
		ImageViewerAct viewer = open(tapTile(0));

		assertEquals("A", records()[0][0]);
		// The label is 1-based while pageList.currentPage is 0-based, so index 0 shows as "1".
		assertEquals(app.getString(R.string.viewer_page_description, "1", 4), page(viewer));
		assertEquals(0, viewer.pageList.currentPage);
	}

	@Test
	public void pageTurningFollowsTheBindingDirection() throws Exception {
		ImageViewerAct rightBound = open(tapTile(0));
		// In tile 0's edition a swipe with false and a left-button click both move forward, 0 to 1
		// to 2, and waitFor also requires the page list to follow.
		LocalHost.swipe(rightBound, false);
		LocalHost.waitFor(() -> rightBound.currentPage == 1);
		rightBound.findViewById(R.id.viewer_left_button).performClick();
		LocalHost.waitFor(() -> rightBound.currentPage == 2 && rightBound.pageList.currentPage == 2);
		rightBound.finish();

		ImageViewerAct leftBound = open(tapTile(1));
		// Tile 1's edition turns the other way: a swipe with true goes forward to page 1, and
		// false goes back to 0.
		LocalHost.swipe(leftBound, true);
		LocalHost.waitFor(() -> leftBound.currentPage == 1);
		LocalHost.swipe(leftBound, false);
		LocalHost.waitFor(() -> leftBound.currentPage == 0);
	}

	@Test
	public void doubleTapZoomsInAndDrawsTheHighResolutionTiles() throws Exception {
		ImageViewerAct viewer = open(tapTile(1));
		// The double tap is sent only after page 0's thumbnails are done.
		LocalHost.waitFor(() -> viewer.bookReader.allThumbsDone[0]);
		LocalHost.doubleTap(viewer);

		// Passes once a draw succeeds with zoom above the fit zoom and at least one bitmap cached.
		LocalHost.waitFor(() -> LocalHost.draw(viewer) && viewer.zoom > viewer.pageView.fitZoom && viewer.bitmapCache.size() > 0);
	}

	@Test
	public void aPageFileWithAWrongChecksumIsFetchedAgain() throws Exception {
		Intent intent = tapTile(1);
		ImageViewerAct first = open(intent);
		// Page 0's first low-res variant under the edition's idt folder; its md5 is taken while
		// the file is as downloaded.
		File page = new File(first.basePath + "idt/" + first.book.items.get(0).images.lowRes.variants.get(0).fileName);
		String md5 = FileUtil.md5(page.getPath());
		first.finish();
		// Overwrites the file with three bytes after the viewer finishes; reopening with the same
		// intent must restore the original md5.
		Files.write(page.toPath(), new byte[] {1, 2, 3});

		open(intent);
		assertEquals(md5, FileUtil.md5(page.getPath()));
	}

	@Test
	public void startingTheViewerRemovesExpiredEditionsAndKeepsCurrentOnes() throws Exception {
		Intent current = tapTile(0);
		tapTile(1);
		// B's contents folder, which must be deleted once B expires.
		String[][] rows = new ContentsDatabase(app, "contents_db", null).rawQuery("SELECT pt_contents_dir FROM tbl_contents_info WHERE cd_media = 'B'");
		File expiredDir = new File(rows[0][0]);
		assertTrue(expiredDir.exists());
		// An end date in the past expires B; opening A's edition must then drop B's row and folder
		// and keep A.
		new ContentsDatabase(app, "contents_db", null).execute("UPDATE tbl_contents_info SET dt_end = '2020/01/01 00:00:00' WHERE cd_media = 'B'");

		open(current);
		LocalHost.waitFor(() -> records().length == 1 && !expiredDir.exists());
		assertEquals("A", records()[0][0]);
	}

	/** A tap on the page view at the middle of the link, as a finger would. */
	static void tapLink(ImageViewerAct viewer, HotspotLink link) throws InterruptedException {
		// Maps the link's rectangle through the viewer's current matrix and zoom into view
		// coordinates, so the tap lands where the link is drawn.
		android.graphics.Rect r = RectMapper.mapRect(viewer.imageMatrix, viewer.zoom, link, 0);
		long t = SystemClock.uptimeMillis();
		viewer.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// Down and up at the same point, 30 ms apart.
		viewer.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	Intent started() throws InterruptedException {
		// The array cell lets the lambda keep the intent it polled, and waitFor repeats the poll
		// until a started activity appears.
		Intent[] started = new Intent[1];
		LocalHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void linkTapsOpenTheWebPageOrTheMovieAndAreRecorded() throws Exception {
		ImageViewerAct viewer = open(tapTile(1));
		tapLink(viewer, viewer.book.items.get(0).links.get(0));
		Intent web = started();
		assertEquals(WebSiteAct.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").endsWith("/web/link.html"));

		tapLink(viewer, viewer.book.items.get(0).links.get(1));
		Intent movie = started();
		assertEquals(MoviePlayerAct.class.getName(), movie.getComponent().getClassName());
		assertTrue(new File(movie.getStringExtra("filepath")).exists());
		// Both taps, web and movie, must leave rows with action_code '5'.
		assertEquals(2, AppDbHelper.getInstance(app, "ad_data", null, 9).queryToArray("SELECT link_id FROM tbl_content_action_data WHERE action_code = '5'").length);
	}

	@Test
	public void aLinkTapIsRecordedWhereTheLocaleWritesDecimalCommas() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with commas; the finally block restores the previous
		// default so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			ImageViewerAct viewer = open(tapTile(1));
			tapLink(viewer, viewer.book.items.get(0).links.get(0));
			started();
			assertEquals(1, AppDbHelper.getInstance(app, "ad_data", null, 9).queryToArray("SELECT link_id FROM tbl_content_action_data WHERE action_code = '5'").length);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aTwoByTwoImageLevelIsReadColumnByColumn() throws Exception {
		// Four 1x1 tiles named t0 to t3, with empty md5 values.
		JSONArray tiles = new JSONArray();
		for (int i = 0; i < 4; i++) {
			tiles.put(new JSONObject().put("url", "t" + i).put("md5", "").put("w", "1").put("h", "1"));
		}
		// One image level of 2 by 2 tiles, placed in a single page of an otherwise minimal
		// edition.
		JSONObject level = new JSONObject().put("lv", "1").put("div", "4").put("w", "2").put("h", "2").put("par", tiles);
		JSONObject page = new JSONObject().put("pid", "1").put("kid", "k").put("pty", "1").put("adw", new JSONArray()).put("img", new JSONArray().put(level));
		JSONObject cdj = new JSONObject().put("rop", "1").put("isj", new JSONArray()).put("zej", new JSONArray()).put("pdj", new JSONArray().put(page));
		// The other header keys get empty values.
		for (String key : new String[] {"mcd", "mnm", "cid", "con", "dt", "sdt", "edt", "ver", "bnd", "burl"}) {
			cdj.put(key, "");
		}
		StringBuilder order = new StringBuilder();
		for (EditionDetail.ImageResource tile : new EditionDetail(new JSONObject().put("cdj", cdj).toString(), "", "").items.get(0).images.midRes.variants) {
			order.append(tile.fileName);
		}
		// With the tiles listed row by row as t0 t1 / t2 t3, reading column by column yields t0,
		// t2, t1, t3.
		assertEquals("t0t2t1t3", order.toString());
	}

	@Test
	public void theEditionsAdShowsAsAnInterstitialAndItsLinkStaysOnThePage() throws Exception {
		ImageViewerAct viewer = open(tapTile(0));
		// From page 0 the left button reaches the ad, and waitFor requires the interstitial to be
		// in the page container while the page animates.
		viewer.findViewById(R.id.viewer_left_button).performClick();
		LocalHost.waitFor(() -> viewer.pageContainer.findViewById(R.id.interstitial_root) != null && viewer.animating);
		// Exactly one row in tbl_ad_data.
		assertEquals(1, AppDbHelper.getInstance(app, "ad_data", null, 9).queryToArray("SELECT ad_id FROM tbl_ad_data").length);

		viewer.pageContainer.findViewById(R.id.interstitial_skip_button).performClick();
		// After the skip, the ad under key "1_W1" still has its link, and the centre of that
		// link's mapped area on page 1's first widget must open the web page.
		InterstitialAdConfig.AdUnit ad = viewer.adByPage.get("1_W1");
		assertTrue(viewer.openLinkAt(RectMapper.mapAreaRect(viewer.imageMatrix, viewer.zoom, ad.links.get(0), 0,
				viewer.book.items.get(1).widgets.get(0), ad).centerX(), RectMapper.mapAreaRect(viewer.imageMatrix, viewer.zoom,
				ad.links.get(0), 0, viewer.book.items.get(1).widgets.get(0), ad).centerY()));
		assertEquals(WebSiteAct.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void readPagesAndLinkTapsAreUploadedOnClosingAndNothingIsSentWithLoggingOff() throws Exception {
		ImageViewerAct viewer = open(tapTile(1));
		tapLink(viewer, viewer.book.items.get(0).links.get(0));
		started();
		viewer.findViewById(R.id.viewer_right_button).performClick();
		ImageViewerAct.closeViewer(viewer);
		// Closing must upload one log and one heatmap, whose first view names medium B, page idx
		// "1" and the tapped link L1.
		LocalHost.waitFor(() -> server.uploads(LocalContentServer.LOG_PATH).size() == 1 && server.uploads(LocalContentServer.HEATMAP_PATH).size() == 1);
		JSONObject view = new JSONObject(server.uploads(LocalContentServer.LOG_PATH).get(0)).getJSONArray("vw").getJSONObject(0);
		assertEquals("B", view.getString("md"));
		assertEquals("1", view.getJSONArray("pg").getJSONObject(0).getString("idx"));
		assertEquals("L1", view.getJSONArray("act").getJSONObject(0).getString("lid"));
		// After the upload, the local page table is emptied.
		LocalHost.waitFor(() -> AppDbHelper.getInstance(app, "ad_data", null, 9).queryToArray("SELECT * FROM tbl_page_data").length == 0);

		// With loging_enabled off, closing clears the action table and the log upload count stays
		// at 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loging_enabled", false).commit();
		ImageViewerAct again = open(tapTile(1));
		tapLink(again, again.book.items.get(0).links.get(0));
		ImageViewerAct.closeViewer(again);
		LocalHost.waitFor(() -> AppDbHelper.getInstance(app, "ad_data", null, 9).queryToArray("SELECT * FROM tbl_content_action_data").length == 0);
		assertEquals(1, server.uploads(LocalContentServer.LOG_PATH).size());
	}

	@Test
	public void aPaidPageOfAnUnsubscribedMediumOpensThePurchaseDialogWithNothingToBuy() throws Exception {
		ImageViewerAct viewer = open(tapTile(0));
		// Jumps to page index 3 of medium A's edition, which the test treats as a paid page of an
		// unsubscribed medium.
		viewer.pageView.goToPage(0, 3, 2);
		LocalHost.waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("purchase") != null);
		PurchaseDialogFragment dialog = (PurchaseDialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("purchase");
		LocalHost.waitFor(() -> dialog.itemName1View != null && dialog.itemName1View.getText().toString().equals("現在購入可能な商品がありません。"));
		// While the dialog says there is nothing to buy, the primary image of page 3 stays
		// undownloaded.
		assertFalse(viewer.bookReader.primaryDone[3]);
	}
}
