/*
 * Each test starts the local content server and opens the home screen as a returning user, then
 * feeds push data to PushSender and checks what the app does with it. A message with text posts a
 * notification whose tap opens TopAct with the message's scheme. A silent download message fetches
 * an edition only when its topic's preference is on. A saved download queue is processed and
 * checked for failing items being dropped. The server is shared by the helpers, which build their
 * URLs from it, and it is stopped after each test.
 */
package jp.co.norretra.norretra_shimbun.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.content.cache.ContentsDatabase;
import app.prefs.PreferenceWriter;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.top.TopAct;
import localserver.LocalContentServer;
import pushserver.PushSender;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	Application app;
	LocalContentServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = LocalHost.start(app);
		// Home is opened before every test, so each message arrives at an app that is already
		// fully started.
		LocalHost.openHome(LocalHost.startUp(app));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A silent message asking for the evening paper (B) of the 15th under the topic given. */
	Map<String, String> download(String topic) {
		Map<String, String> data = new HashMap<>();
		data.put("fcm_push", "1");
		data.put("dl_mediacd", "B");
		data.put("dl_contentdate", "20261215");
		data.put("dl_contentver", "1");
		// Both content URLs point at the local server, which holds three pages for this edition.
		data.put("dl_contentjsonurl", server.url("/contents/B/20261215/hd.json"));
		data.put("dl_sdcontentjsonurl", server.url("/contents/B/20261215/sd.json"));
		data.put("dl_topics", topic);
		return data;
	}

	String[][] editions() {
		// One row per stored B edition of the 15th, so the array's length counts the downloads and
		// [0][0] is the edition's directory.
		return new ContentsDatabase(app, "contents_db", null).rawQuery(
				"SELECT pt_contents_dir FROM tbl_contents_info WHERE cd_media = 'B' AND dt_ymd_publish = '20261215'");
	}

	/** A queued item for a morning paper that the server does not have, after the given failures. */
	AutoDownloadHelper.DownloadItem missing(String date, int failures) {
		AutoDownloadHelper.DownloadItem item = new AutoDownloadHelper.DownloadItem();
		item.a = "A";
		item.b = date;
		item.c = "1";
		// Both URLs name a path the server lacks, so every attempt at this item fails.
		item.d = item.e = server.url("/contents/A/" + date + "/hd.json");
		item.f = System.currentTimeMillis();
		// g starts at the number of failures passed in, and processing raises it by one for each
		// further failure.
		item.g = failures;
		return item;
	}

	@Test
	public void aTextMessagePostsANotificationThatOpensTheAppWithItsScheme() throws Exception {
		Map<String, String> data = new HashMap<>();
		data.put("fcm_push", "1");
		data.put("message", "号外が出ました");
		data.put("sc", "norretra://open?md=B&dt=20261216");
		PushSender.send(app, data);

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("号外が出ました", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent is read back through the shadow to find the activity
		// it starts and its extras.
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(TopAct.class.getName(), open.getComponent().getClassName());
		assertEquals("norretra://open?md=B&dt=20261216", open.getStringExtra("push_url_scheme"));

		// A second message with another scheme must not change the intent of the notification
		// already shown.
		data.put("message", "続報です");
		data.put("sc", "norretra://open?md=A&dt=20261216");
		PushSender.send(app, data);
		assertEquals("norretra://open?md=B&dt=20261216", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("push_url_scheme"));
	}

	@Test
	public void aDownloadMessageFetchesTheEditionOnlyForAnEnabledTopic() throws Exception {
		PushSender.send(app, download("download_B"));
		// The topic's preference is still unset, so no request reaches the server.
		assertTrue(server.requests("/contents/B/20261215/hd.json").isEmpty());

		PreferenceWriter.putBoolean(app, "download_B", true);
		PushSender.send(app, download("download_B"));
		// This also checks that the edition is stored just once.
		LocalHost.waitFor(() -> editions().length == 1);
		File pages = new File(editions()[0][0], "idt");
		// three pages, each a small and a middle image and 16 tiles
		LocalHost.waitFor(() -> {
			for (int page = 1; page <= 3; page++) {
				for (int file = 0; file < 18; file++) {
					// Files 0 and 1 give p1_0.png and p1_1.png, and files 2 to 17 give p1_2_00.png
					// to p1_2_15.png: 18 files per page, 54 in all.
					String name = file < 2 ? "p" + page + "_" + file + ".png" : String.format("p%d_2_%02d.png", page, file - 2);
					if (!new File(pages, name).exists()) return false;
				}
			}
			return true;
		});
	}

	@Test
	public void anItemDroppedAfterItsFourthFailureStaysDroppedWhenALaterItemFails() throws Exception {
		AutoDownloadHelper.DownloadQueue queue = new AutoDownloadHelper.DownloadQueue();
		// Already failed three times, so the next failure is its fourth.
		queue.a.add(missing("20261201", 3));
		queue.a.add(missing("20261202", 0));
		AutoDownloadHelper.saveData(app, queue);
		AutoDownloadHelper.processQueue(app);

		// Waits until the second item has failed once, since that is when the first could come
		// back.
		LocalHost.waitFor(() -> {
			List<AutoDownloadHelper.DownloadItem> left = AutoDownloadHelper.loadData(app).a;
			return left.get(left.size() - 1).g == 1;
		});
		// Only the 2nd's item is left: the 1st's was dropped and was not written back.
		assertEquals(1, AutoDownloadHelper.loadData(app).a.size());
		assertEquals("20261202", AutoDownloadHelper.loadData(app).a.get(0).b);
	}
}
