package jp.co.norretra.norretra_shimbun.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.content.cache.ContentsDatabase;
import app.device.FileUtil;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import localserver.LocalContentServer;

/** The viewer, opened the way Home opens it: a tile tap downloads the edition and starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActTest {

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

	/** Taps Home's tile (0: A, right-to-left; 1: B, left-to-right) and returns the viewer intent. */
	Intent tapTile(int position) throws InterruptedException {
		home.gridView.performItemClick(home.gridView.getChildAt(position), position, 0);
		Intent[] viewer = new Intent[1];
		LocalHost.waitFor(() -> (viewer[0] = shadowOf(app).getNextStartedActivity()) != null);
		return viewer[0];
	}

	ImageViewerAct open(Intent intent) throws InterruptedException {
		ImageViewerAct viewer = Robolectric.buildActivity(ImageViewerAct.class, intent).setup().get();
		LocalHost.waitFor(() -> LocalHost.draw(viewer) && viewer.bookReader != null && viewer.bookReader.primaryDone[viewer.currentPage2]);
		return viewer;
	}

	String[][] records() {
		return new ContentsDatabase(app, "contents_db", null).rawQuery("SELECT cd_media, dt_ymd_publish FROM tbl_contents_info ORDER BY cd_media");
	}

	String page(ImageViewerAct viewer) {
		return viewer.pageView.getContentDescription().toString();
	}

	@Test
	public void openingAnEditionRecordsItAndShowsItsFirstPage() throws Exception {
		ImageViewerAct viewer = open(tapTile(0));

		assertEquals("A", records()[0][0]);
		assertEquals(app.getString(R.string.viewer_page_description, "1", 4), page(viewer));
		assertEquals(0, viewer.pageList.currentPage);
	}

	@Test
	public void pageTurningFollowsTheBindingDirection() throws Exception {
		ImageViewerAct rightBound = open(tapTile(0));
		LocalHost.swipe(rightBound, false);
		LocalHost.waitFor(() -> rightBound.currentPage2 == 1);
		rightBound.findViewById(R.id.viewer_left_button).performClick();
		LocalHost.waitFor(() -> rightBound.currentPage2 == 2 && rightBound.pageList.currentPage == 2);
		rightBound.finish();

		ImageViewerAct leftBound = open(tapTile(1));
		LocalHost.swipe(leftBound, true);
		LocalHost.waitFor(() -> leftBound.currentPage2 == 1);
		LocalHost.swipe(leftBound, false);
		LocalHost.waitFor(() -> leftBound.currentPage2 == 0);
	}

	@Test
	public void doubleTapZoomsInAndDrawsTheHighResolutionTiles() throws Exception {
		ImageViewerAct viewer = open(tapTile(1));
		LocalHost.waitFor(() -> viewer.bookReader.allThumbsDone[0]);
		LocalHost.doubleTap(viewer);

		LocalHost.waitFor(() -> LocalHost.draw(viewer) && viewer.zoom > viewer.pageView.fitZoom && viewer.bitmapCache.size() > 0);
	}

	@Test
	public void aPageFileWithAWrongChecksumIsFetchedAgain() throws Exception {
		Intent intent = tapTile(1);
		ImageViewerAct first = open(intent);
		File page = new File(first.basePath + "idt/" + first.book.items.get(0).images.lowRes.variants.get(0).fileName);
		String md5 = FileUtil.md5(page.getPath());
		first.finish();
		Files.write(page.toPath(), new byte[] {1, 2, 3});

		open(intent);
		assertEquals(md5, FileUtil.md5(page.getPath()));
	}

	@Test
	public void startingTheViewerRemovesExpiredEditionsAndKeepsCurrentOnes() throws Exception {
		Intent current = tapTile(0);
		tapTile(1);
		String[][] rows = new ContentsDatabase(app, "contents_db", null).rawQuery("SELECT pt_contents_dir FROM tbl_contents_info WHERE cd_media = 'B'");
		File expiredDir = new File(rows[0][0]);
		assertTrue(expiredDir.exists());
		new ContentsDatabase(app, "contents_db", null).execute("UPDATE tbl_contents_info SET dt_end = '2020/01/01 00:00:00' WHERE cd_media = 'B'");

		open(current);
		LocalHost.waitFor(() -> records().length == 1 && !expiredDir.exists());
		assertEquals("A", records()[0][0]);
	}
}
