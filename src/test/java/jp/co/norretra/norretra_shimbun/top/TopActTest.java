/*
 * Tests the launch activity's startup chain under Robolectric against a local server: the terms
 * dialog, the reader-attribute dialog, the notice dialog, then the start of HomeAct. It also tests
 * the cases where the chain is skipped or stops. Tests set preferences first to choose which steps
 * count as done, then build TopAct. They poll dialogs by message text and press buttons, idling
 * the main looper so each click's posted work runs. The file also covers the agreement version
 * check, the one-time copy of scraps from shared storage, first launch without a network and a
 * forced update.
 */
package jp.co.norretra.norretra_shimbun.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.device.FileUtil;
import app.home.helpers.SdCopyPrefs;
import app.scrap.ScrapData;
import app.scrap.ScrapDatabase;
import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import localserver.LocalContentServer;

@RunWith(RobolectricTestRunner.class)
public class TopActTest {

	Application app;
	LocalContentServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = LocalHost.start(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the latest dialog only while it is showing, otherwise null, so a dismissed dialog is
	 * never matched.
	 */
	static Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Alert dialogs match on their message text. The attribute dialog matches only the key
	 * "attribute", and only when its right button is present; any other text on a non-alert dialog
	 * gives false.
	 */
	static boolean dialogShows(String text) {
		Dialog dialog = showingDialog();
		if (dialog instanceof AlertDialog) {
			TextView message = dialog.findViewById(android.R.id.message);
			return message != null && message.getText().toString().contains(text);
		}
		return dialog != null && dialog.findViewById(R.id.attribute_dialog_right_button) != null && text.equals("attribute");
	}

	/**
	 * Clicks a button on the showing alert and runs the pending main-looper work; it throws if no
	 * alert is showing.
	 */
	static void press(int button) {
		((AlertDialog) showingDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started activity and returns it only if it is HomeAct; any other start is
	 * consumed and dropped.
	 */
	Intent startedHome() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(HomeAct.class.getName()) ? next : null;
	}

	@Test
	public void agreeingUserGoesThroughTheDialogsToHome() throws Exception {
		Robolectric.buildActivity(TopAct.class).setup();
		LocalHost.waitFor(() -> dialogShows("第1条"));
		// Positive on the terms dialog agrees, the right button on the attribute dialog sends, and
		// negative on the notice closes it; after that, home starts with an empty urlscheme extra.
		press(DialogInterface.BUTTON_POSITIVE);
		LocalHost.waitFor(() -> dialogShows("attribute"));
		showingDialog().findViewById(R.id.attribute_dialog_right_button).performClick();
		LocalHost.waitFor(() -> dialogShows("お知らせ"));
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent[] home = new Intent[1];
		LocalHost.waitFor(() -> (home[0] = startedHome()) != null);

		assertEquals("", home[0].getStringExtra("urlscheme"));
		// The agreed version 0001 is stored, and later in the chain it is sent as agreedver.
		assertEquals("0001", app.getSharedPreferences("agreement", Context.MODE_PRIVATE).getString("agreement_version", ""));
		// the consent is sent once the chain has gone on
		LocalHost.waitFor(() -> !server.requests("/epaper/agree.jd").isEmpty());
		assertEquals("0001", server.requests("/epaper/agree.jd").get(0).get("agreedver"));
	}

	@Test
	public void disagreeingClosesTheApp() throws Exception {
		ActivityController<TopAct> top = Robolectric.buildActivity(TopAct.class).setup();
		LocalHost.waitFor(() -> dialogShows("第1条"));
		// Negative on the terms dialog must finish the activity without starting anything.
		press(DialogInterface.BUTTON_NEGATIVE);

		assertTrue(top.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void userWhoAgreedToTheLatestVersionAndSawEverythingGoesStraightHome() throws Exception {
		// Agreed to 0001 and sent, attributes shown, and lase_osirase_id set to 1. With all of
		// these set, no dialog shows and the terms text is never fetched.
		app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("has_agreed", true)
				.putString("agreement_version", "0001").putBoolean("has_sent", true).commit();
		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putBoolean("is_displayed", true).commit();
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("lase_osirase_id", "1").commit();

		Robolectric.buildActivity(TopAct.class).setup();
		LocalHost.waitFor(() -> startedHome() != null);

		assertNull(showingDialog());
		assertTrue(server.requests("/epaper/agreetext.jd").isEmpty());
	}

	@Test
	public void agreementToAnEarlierVersionNumberDoesNotCoverALaterOne() {
		// Agreeing to 1.9 covers 1.9 but not 1.10, even though 1.10 sorts before 1.9 as text.
		AgreementPrefs.saveAgreement(app, "1.9", true);
		assertFalse(AgreementPrefs.hasAgreedToVersion(app, "1.10"));
		assertTrue(AgreementPrefs.hasAgreedToVersion(app, "1.9"));
	}

	@Test
	public void scrapsOnSharedStorageAreCopiedToTheAppOnceWithPermission() throws Exception {
		// A scrap whose files are on shared storage, with the copy flag set and write permission
		// granted, must be copied into the app's storage at startup. Its row must be rewritten to
		// the new path and the flag cleared.
		File old = new File(Environment.getExternalStorageDirectory(), "newsviewer/contents/scrap_data/a.abe");
		old.getParentFile().mkdirs();
		old.createNewFile();
		ScrapData scrap = new ScrapData();
		scrap.imagePath = old.getPath();
		scrap.thumbnailPath = old.getPath();
		new ScrapDatabase(app, "scrap_data", null, 5).insert(scrap);
		SdCopyPrefs.setSdCopyFlag(app, true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocalHost.startUp(app);

		String copy = FileUtil.getStoragePath(app, false) + "newsviewer/contents/scrap_data/a.abe";
		assertTrue(new File(copy).exists());
		assertEquals(copy, new ScrapDatabase(app, "scrap_data", null, 5).getScrapList(2).get(0).imagePath);
		assertFalse(app.getSharedPreferences("chiiki_data", Context.MODE_PRIVATE).getBoolean("sd_copy_flag", true));
	}

	@Test
	public void aFailedScrapCopyGoesOnWithOneChainAndTriesAgainNextLaunch() throws Exception {
		// An empty row names no files, so the copy fails. Settings must then be requested exactly
		// once, no screen may start, and the flag must stay set for the next launch.
		new ScrapDatabase(app, "scrap_data", null, 5).insert(new ScrapData());
		SdCopyPrefs.setSdCopyFlag(app, true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocalHost.startUp(app);
		// A fixed wait and an idle, because this test checks that nothing more happens.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, server.requests(LocalContentServer.SETTINGS_PATH).size());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(app.getSharedPreferences("chiiki_data", Context.MODE_PRIVATE).getBoolean("sd_copy_flag", false));
	}

	@Test
	public void readerAttributesChosenInTheDialogReachTheServer() throws Exception {
		// The terms step is already done, so the attribute dialog comes first.
		app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("has_agreed", true)
				.putString("agreement_version", "0001").putBoolean("has_sent", true).commit();
		Robolectric.buildActivity(TopAct.class).setup();
		LocalHost.waitFor(() -> dialogShows("attribute"));
		Dialog dialog = showingDialog();
		((Spinner) dialog.findViewById(R.id.attribute_sex_spinner)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.attribute_address_spinner)).setSelection(13);
		((Spinner) dialog.findViewById(R.id.attribute_job_spinner)).setSelection(1);
		dialog.findViewById(R.id.attribute_dialog_right_button).performClick();
		LocalHost.waitFor(() -> !server.requests("/epaper/attribute.jd").isEmpty());

		Map<String, String> sent = server.requests("/epaper/attribute.jd").get(0);
		assertEquals("2", sent.get("gender"));
		assertEquals("13", sent.get("address"));
		assertEquals("1", sent.get("occupation"));
		assertEquals("0", sent.get("birthday"));
		LocalHost.waitFor(() -> app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("has_sent", false));
	}

	@Test
	public void firstLaunchOfflineShowsTheErrorAndStops() throws Exception {
		// No network on first launch: an error alert shows, and after its negative button home
		// does not start and no settings are requested.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(TopAct.class).setup();
		LocalHost.waitFor(() -> dialogShows("初回起動はインターネットのつながる環境でお願いします。"));
		press(DialogInterface.BUTTON_NEGATIVE);

		assertNull(startedHome());
		assertTrue(server.requests(LocalContentServer.SETTINGS_PATH).isEmpty());
	}

	@Test
	public void forcedUpdateOffersOnlyUpdatingOrLeaving() throws Exception {
		// An appmsg of type 1 in the start response gives a dialog with the message text, and its
		// negative button finishes the activity without home starting.
		server.override("/epaper/start.jd", "{\"servertime\":\"{servertime}\",\"resultstatus\":\"1\",\"reqtoken\":\"{reqtoken}\","
				+ "\"latestagreever\":\"0001\",\"infomsgid\":\"1\",\"infomsgtext\":\"\",\"appmsg\":{\"appmsgtype\":\"1\","
				+ "\"appmsgtext\":\"新しい版があります\",\"appmsgurl\":\"https://example.com/app\"}}");
		ActivityController<TopAct> top = Robolectric.buildActivity(TopAct.class).setup();
		LocalHost.waitFor(() -> dialogShows("新しい版があります"));
		press(DialogInterface.BUTTON_NEGATIVE);

		assertTrue(top.get().isFinishing());
		assertNull(startedHome());
	}
}
