/*
 * Tests saving, listing, sorting, deleting and viewing scraps under Robolectric. setUp starts the
 * local server and opens home. Tests then either clip in the image viewer reached from a home
 * tile, or insert rows directly with saved. They check the scrap database, the files its rows
 * point at, and the scrap list and image screens. database opens a new helper on each call, so
 * rows written by the app are read back without sharing an instance. The touch helpers turn page
 * coordinates and finger positions into MotionEvents.
 */
package jp.co.norretra.norretra_shimbun.scrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ad.log.AppDbHelper;
import app.api.ContentIndex;
import app.device.FileUtil;
import app.image.BitmapDecoder;
import app.scrap.ScrapData;
import app.scrap.ScrapDatabase;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;
import localserver.LocalContentServer;

@RunWith(RobolectricTestRunner.class)
public class ScrapsTest {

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

	ScrapDatabase database() {
		// A new helper on every call, on the scrap_data database with version 5.
		return new ScrapDatabase(app, "scrap_data", null, 5);
	}

	/** A scrap row for a picture saved the way the viewer saves one (a converted image and a plain thumbnail). */
	ScrapData saved(String media, String contentDate, long scrapedDate) throws Exception {
		// Files are named from the medium and the scrape time, so rows made in one test do not
		// collide.
		File dir = new File(app.getFilesDir(), "scraps");
		dir.mkdirs();
		// A solid blue 120 by 80 picture, so the image-screen test can check the width and the
		// centre pixel.
		Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File jpeg = new File(dir, media + scrapedDate + ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ScrapData data = new ScrapData();
		data.magazineCode = media;
		data.mediaName = "媒体" + media;
		data.contentName = "紙面" + media;
		data.title = "1面 総合";
		data.contentDate = contentDate;
		data.scrapedDate = scrapedDate;
		// imagePath names the converted copy that convert writes below, and thumbnailPath names
		// the JPEG itself.
		data.imagePath = new File(dir, media + scrapedDate + ".abe").getPath();
		data.thumbnailPath = jpeg.getPath();
		BitmapDecoder.convert(jpeg.getPath(), data.imagePath);
		database().insert(data);
		return data;
	}

	/** In clip mode, a tap on the first article of page 1. */
	static void tapFirstArticleToClip(ImageViewerAct viewer) {
		// Clip mode has to be on before the tap.
		new ImageViewerAct.ViewerMenuListener(viewer).onMenuItemSelected(ImageViewerAct.ViewerMenuListener.CLIP);
		// The first region of the first object of page 1's first article, in page coordinates.
		Rect article = viewer.contentInfo.pages.get(0).articles.get(0).objects.get(0).regions.get(0);
		float[] m = new float[9];
		viewer.imageMatrix.getValues(m);
		// Page to screen: scale by zoom, then add the translation held in entries 2 and 5 of the 3
		// by 3 matrix values. For a centre x of 100, zoom 0.5 and a translation of 20, x becomes
		// 70.
		float x = article.centerX() * viewer.zoom + m[2], y = article.centerY() * viewer.zoom + m[5];
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 30 ms apart.
		viewer.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		viewer.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Builds an event with one pointer for each x,y pair, with ids 0, 1 and so on; integer
	 * division drops an odd trailing value. The down time is passed in so that every event of one
	 * gesture shares it, while the event time is now.
	 */
	static MotionEvent fingers(long down, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Medium codes of the adapter's items, in display order.
	 */
	static List<String> media(ScrapListAct list) {
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < list.adapter.getCount(); i++) codes.add(list.adapter.getItem(i).magazineCode);
		return codes;
	}

	@Test
	public void aClippedRegionAndATappedArticleAreSavedAndListed() throws Exception {
		// Tile 1 opens the viewer; in clip mode, a drag from (0.2, 0.2) to (0.7, 0.6) must save
		// one scrap.
		ImageViewerAct viewer = LocalHost.openViewer(LocalHost.tapTile(home, 1));
		new ImageViewerAct.ViewerMenuListener(viewer).onMenuItemSelected(ImageViewerAct.ViewerMenuListener.CLIP);
		LocalHost.drag(viewer, 0.2f, 0.2f, 0.7f, 0.6f);
		LocalHost.waitFor(() -> database().getScrapList(3).size() == 1);
		ScrapData clip = database().getScrapList(3).get(0);
		assertTrue(new File(clip.imagePath).exists() && new File(clip.thumbnailPath).exists());
		// The clip must also record one ad-log action row with code 66.
		assertEquals(1, AppDbHelper.getInstance(app, "ad_data", null, 9).queryToArray("SELECT * FROM tbl_content_action_data WHERE action_code = '66'").length);

		// Waits for viewMode to return to 0 before starting the next clip.
		LocalHost.waitFor(() -> viewer.viewMode == 0);
		tapFirstArticleToClip(viewer);
		LocalHost.waitFor(() -> database().getScrapList(3).size() == 2);
		// get(0) is the article tap's scrap, the newer of the two, and its image comes from the
		// server's p1_1 image; this local name hides the server field.
		ScrapData server = database().getScrapList(3).get(0);
		assertTrue(server.imageUrl.endsWith("/img/p1_1.png") && new File(server.imagePath).exists());

		ScrapListAct list = Robolectric.buildActivity(ScrapListAct.class).setup().get();
		assertEquals(2, list.adapter.getCount());
		assertEquals("B", list.adapter.getItem(0).magazineCode);
	}

	@Test
	public void aClipWhoseThumbnailCannotBeWrittenIsReportedAsFailed() throws Exception {
		ImageViewerAct viewer = LocalHost.openViewer(LocalHost.tapTile(home, 1));
		// A directory put where the clip's thumbnail file would go makes writing that file fail.
		// The path is the scrap folder, "clip", the book date, then page and clip number as two
		// three-digit fields and _t.abe, so on page 1 it ends in 001001_t.abe.
		new File(FileUtil.getStoragePath(app, viewer.config.useExternalStorage) + viewer.config.contentsDir + "scrap_data/clip"
				+ viewer.book.date + String.format("%03d%03d_t.abe", viewer.currentPage, 1)).mkdirs();
		new ImageViewerAct.ViewerMenuListener(viewer).onMenuItemSelected(ImageViewerAct.ViewerMenuListener.CLIP);
		LocalHost.drag(viewer, 0.2f, 0.2f, 0.7f, 0.6f);
		// The second toast must be the failure message, and no row is saved.
		LocalHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(app.getString(R.string.clip_make_err), ShadowToast.getTextOfLatestToast());
		assertTrue(database().getScrapList(3).isEmpty());
	}

	@Test
	public void aTappedArticleWhoseFileNameHasNoDotIsSavedBesideTheFileOfThatName() throws Exception {
		ImageViewerAct viewer = LocalHost.openViewer(LocalHost.tapTile(home, 1));
		ContentIndex.ArticleItem article = viewer.contentInfo.pages.get(0).articles.get(0);
		// A reference name with no dot, with a plain file of that name already present, makes the
		// image go beside it with _2.abe appended.
		article.refName = "p1_1";
		File taken = new File(FileUtil.getStoragePath(app, viewer.config.useExternalStorage) + viewer.config.contentsDir + "scrap_data/p1_1");
		taken.getParentFile().mkdirs();
		taken.createNewFile();
		tapFirstArticleToClip(viewer);
		LocalHost.waitFor(() -> database().getScrapList(3).size() == 1);
		assertEquals(taken.getPath() + "_2.abe", database().getScrapList(3).get(0).imagePath);
	}

	@Test
	public void theListSortsByMediumArticleDateOrScrapDate() throws Exception {
		// Inserted so that each sort gives a different order: by medium A, B, C; by article date
		// newest first C, A, B; by scrape time newest first B, C, A.
		saved("B", "20261214", 3000);
		saved("A", "20261215", 1000);
		saved("C", "20261216", 2000);
		ScrapListAct list = Robolectric.buildActivity(ScrapListAct.class).setup().get();

		list.findViewById(R.id.scrap_list_sort_rb_media).performClick();
		assertEquals(List.of("A", "B", "C"), media(list));
		list.findViewById(R.id.scrap_list_sort_rb_publishdate).performClick();
		assertEquals(List.of("C", "A", "B"), media(list));
		list.findViewById(R.id.scrap_list_sort_rb_scrapdate).performClick();
		assertEquals(List.of("B", "C", "A"), media(list));
	}

	@Test
	public void deletingAScrapRemovesItsRowAndFilesAndAnEmptyListSaysSo() throws Exception {
		ScrapData data = saved("A", "20261216", 1000);
		ScrapListAct list = Robolectric.buildActivity(ScrapListAct.class).setup().get();
		// Edit mode shows a delete button on each row.
		list.findViewById(R.id.home_scraplist_edit_text).performClick();
		LocalHost.waitFor(() -> LocalHost.draw(list) && list.listView.getChildCount() == 1);
		list.listView.getChildAt(0).findViewById(R.id.scrap_list_delete_button).performClick();

		LocalHost.waitFor(() -> LocalHost.draw(list) && list.adapter.getCount() == 0);
		assertTrue(database().getScrapList(3).isEmpty());
		// Deleting removes the row and both files, and then the empty list shows its no-data text.
		assertFalse(new File(data.imagePath).exists() || new File(data.thumbnailPath).exists());
		assertTrue(list.noDataText.isShown());
	}

	@Test
	public void pinchingAScrapWhoseImageCouldNotBeFetchedZoomsWithoutCrashing() throws Exception {
		// The image file is deleted before the screen opens, so the screen has no picture but must
		// still handle a pinch.
		new File(saved("A", "20261216", 1000).imagePath).delete();
		Intent intent = new Intent(app, ScrapImageAct.class).putExtra("scrapId", database().getScrapList(3).get(0).dataId);
		ScrapImageAct view = Robolectric.buildActivity(ScrapImageAct.class, intent).setup().get();
		// pb going to GONE marks that loading has finished.
		LocalHost.waitFor(() -> view.pb.getVisibility() == View.GONE);
		View zoom = (View) view.zoomView;
		long down = SystemClock.uptimeMillis();
		// The fingers start about 141 px apart, at (100,100) and (200,200), and move to (50,50)
		// and (300,300), about 354 px apart. That is a 2.5 times spread, which the scale must
		// match.
		zoom.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 100, 100));
		zoom.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 200));
		zoom.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 50, 50, 300, 300));
		assertEquals(2.5f, view.scale, 0.01f);
	}

	@Test
	public void theScrapViewShowsTheSavedImageAndClosesOnceItIsDeleted() throws Exception {
		saved("A", "20261216", 1000);
		Intent intent = new Intent(app, ScrapImageAct.class).putExtra("scrapId", database().getScrapList(3).get(0).dataId);
		ScrapImageAct view = Robolectric.buildActivity(ScrapImageAct.class, intent).setup().get();

		// The decoded bitmap keeps the saved picture's 120-pixel width and blue centre through the
		// JPEG and the conversion.
		LocalHost.waitFor(() -> view.bitmap != null);
		assertEquals(120, view.bitmap.getWidth());
		int pixel = view.bitmap.getPixel(60, 40);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);

		// With its row gone, a newly built screen finishes as soon as it is created.
		database().execSql("DELETE FROM tbl_scrap_data");
		assertTrue(Robolectric.buildActivity(ScrapImageAct.class, intent).setup().get().isFinishing());
	}
}
