/*
 * Drives each side-menu screen under Robolectric against a local content server. A test either
 * picks a menu id through HomeAct's menu listener or builds the target activity directly. It then
 * checks dialogs, started activities, stored preferences, server requests or files. config is the
 * application's AppConfig read as a field, so a test that changes it changes what the screens
 * read. Because many steps finish asynchronously, helpers poll for the latest showing dialog and
 * for the next started activity, and the server is stopped after every test.
 */
package jp.co.norretra.norretra_shimbun.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;
import app.config.AppContainer;
import app.prefs.PreferenceWriter;
import app.device.FileUtil;
import jp.co.norretra.norretra_shimbun.LocalHost;
import jp.co.norretra.norretra_shimbun.R;
import jp.renrerel.viewer.viewer.AdminSetting;
import localserver.LocalContentServer;

/** The side menu's screens, each reached the way HomeAct's menu reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	Application app;
	LocalContentServer server;
	Intent homeIntent;
	AppConfig config;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = LocalHost.start(app);
		homeIntent = LocalHost.startUp(app);
		// The application must be an AppContainer; this is a field read, so changes made through
		// config reach every holder of the same object.
		config = ((AppContainer) app).config;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits until the latest dialog exists and is showing, then returns it. An earlier dialog that
	 * is still showing would also satisfy the wait, so call this only after the step that opens
	 * the wanted dialog.
	 */
	static Dialog shownDialog() throws InterruptedException {
		LocalHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView, and
	 * NullPointerException if the dialog has no view with that id.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until a start is queued; the array carries the intent out, because the lambda can
	 * capture only effectively final locals.
	 */
	Intent started() throws InterruptedException {
		Intent[] started = new Intent[1];
		LocalHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void viewerSettingsAreSavedAndShownOnReopening() throws Exception {
		ViewerConfigAct screen = Robolectric.buildActivity(ViewerConfigAct.class).setup().get();
		// Radio 5 of the scroll group is stored as 4 and radio 1 of the tap-zoom group as 0, so
		// the stored value is the zero-based radio index. The log switch turns logging off from
		// its default of on.
		screen.findViewById(R.id.home_viewer_config_scroll_radio5).performClick();
		screen.findViewById(R.id.home_viewer_config_kakudai_radio1).performClick();
		screen.findViewById(R.id.home_viewer_config_keep_zoom_switch).performClick();
		screen.findViewById(R.id.home_viewer_config_sendlog_enabled_switch).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(4, prefs.getInt("zoom_scroll_speed2", -1));
		assertEquals(0, prefs.getInt("tap_zoom_scale2", -1));
		assertTrue(prefs.getBoolean("keep_zoom2", false));
		assertFalse(prefs.getBoolean("loging_enabled", true));

		// A second instance must read the stored values back into its checked states.
		ViewerConfigAct again = Robolectric.buildActivity(ViewerConfigAct.class).setup().get();
		assertTrue(((Checkable) again.findViewById(R.id.home_viewer_config_scroll_radio5)).isChecked());
		assertTrue(((Checkable) again.findViewById(R.id.home_viewer_config_kakudai_radio1)).isChecked());
		assertTrue(((Checkable) again.findViewById(R.id.home_viewer_config_keep_zoom_switch)).isChecked());
	}

	@Test
	public void termsShowTheServersTextInADialog() throws Exception {
		// Menu id 9 fetches the terms text and shows it in a dialog.
		LocalHost.openHome(homeIntent).menuListener.onMenuItemSelected(9);
		Dialog dialog = shownDialog();
		assertTrue(text(dialog, android.R.id.message).contains("第1条"));
	}

	@Test
	public void termsTheServerRefusesOpenTheTermsScreenWhichShowsItsErrorAlert() throws Exception {
		// With resultstatus 0 the terms fetch fails, so the menu starts AgreementAct instead of
		// showing a dialog. That screen shows an error alert, and the alert's positive button
		// finishes the screen.
		server.override("/epaper/agreetext.jd", "{\"servertime\":\"{servertime}\",\"resultstatus\":\"0\"}");
		LocalHost.openHome(homeIntent).menuListener.onMenuItemSelected(9);
		Intent started = started();
		assertEquals(AgreementAct.class.getName(), started.getComponent().getClassName());

		// Built from the started intent so the screen gets the extras the menu sent.
		AgreementAct terms = Robolectric.buildActivity(AgreementAct.class, started).setup().get();
		Dialog alert = shownDialog();
		assertEquals(app.getString(R.string.home_agreement_data_get_error_message), text(alert, android.R.id.message));
		((androidx.appcompat.app.AlertDialog) alert).getButton(Dialog.BUTTON_POSITIVE).performClick();
		LocalHost.waitFor(terms::isFinishing);
	}

	@Test
	public void readerInformationSavedWithTheRightButtonIsSent() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		// Menu id 14 shows the reader-information dialog as a fragment, which is taken to be the
		// first fragment.
		home.menuListener.onMenuItemSelected(14);
		LocalHost.waitFor(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
		Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().getFragments().get(0)).getDialog();
		dialog.findViewById(R.id.attribute_dialog_right_button).performClick();

		// The right button sends the attributes once, and then has_sent is set in user_info.
		LocalHost.waitFor(() -> server.requests("/epaper/attribute.jd").size() == 1);
		LocalHost.waitFor(() -> app.getSharedPreferences("user_info", 0).getBoolean("has_sent", false));
	}

	@Test
	public void inquiryOpensMailOrTheWebFormAndToastsWithoutAMailApp() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		home.menuListener.onMenuItemSelected(4);
		// Menu id 4 first starts a mailto intent.
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals("mailto:info@example.com", mail.getDataString());

		// checkActivities(true) makes Robolectric refuse starts that no activity resolves, so the
		// mail intent finds no app and a toast is shown instead.
		shadowOf(app).checkActivities(true);
		home.menuListener.onMenuItemSelected(4);
		LocalHost.waitFor(() -> "メールアプリがインストールされていません。".equals(ShadowToast.getTextOfLatestToast()));

		// With an empty mail address, the same menu id opens the web inquiry form instead.
		config.settings.askMailAddr = "";
		home.menuListener.onMenuItemSelected(4);
		assertEquals(InquiryWebAct.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void infoScreensLoadTheirPages() throws Exception {
		// Help loads the configured help URL.
		HelpWebAct help = Robolectric.buildActivity(HelpWebAct.class).setup().get();
		assertEquals(config.settings.infoHelpUrl, shadowOf(help.webView).getLastLoadedUrl());
		ThisAppAct about = Robolectric.buildActivity(ThisAppAct.class).setup().get();
		assertEquals("file:///android_asset/this_app_html/info.html", shadowOf(about.webView).getLastLoadedUrl());
		// The about page is a bundled asset, so it loads the same file even without a network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ThisAppAct offline = Robolectric.buildActivity(ThisAppAct.class).setup().get();
		assertEquals("file:///android_asset/this_app_html/info.html", shadowOf(offline.webView).getLastLoadedUrl());
		HowtoImagePagerAct howto = Robolectric.buildActivity(HowtoImagePagerAct.class).setup().get();
		// The how-to pager has four pages.
		assertEquals(4, howto.pager.getAdapter().getCount());
	}

	@Test
	public void deletingDownloadedDataEmptiesTheContentsFolderAfterConfirming() throws Exception {
		HomeAct home = LocalHost.openHome(homeIntent);
		// Opening the first tile and waiting for the viewer to start makes medium A's folder
		// exist, and the write below needs that folder.
		home.gridView.performItemClick(home.gridView.getChildAt(0), 0, 0);
		started();
		File edition = new File(FileUtil.getStoragePath(app, false) + config.contentsDir, "A");
		// A 300,000-byte file, so the size in the confirmation message reads 0.3 MB.
		java.nio.file.Files.write(new File(edition, "page.jpg").toPath(), new byte[300_000]);
		home.menuListener.onMenuItemSelected(10);
		Dialog confirm = shownDialog();
		assertTrue(text(confirm, android.R.id.message).contains("（0.3[MB]）"));

		((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Confirming must remove the edition folder itself, not just the files in it.
		LocalHost.waitFor(() -> !edition.exists());
	}

	@Test
	public void qualitySwitchIsAppliedOnLeaving() throws Exception {
		QualityConfigAct screen = Robolectric.buildActivity(QualityConfigAct.class).setup().get();
		// Captured before the toggle so the test holds whatever the stored default is.
		boolean before = config.highQuality;
		screen.findViewById(R.id.home_quality_config_switch).performClick();
		// The switch takes effect on leaving: back finishes the screen, and afterwards both the
		// preference and the live config hold the flipped value.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		LocalHost.waitFor(screen::isFinishing);
		assertEquals(!before, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_high_quality", before));
		assertEquals(!before, config.highQuality);
	}

	@Test
	public void topicSwitchesAreStored() throws Exception {
		PushTopixConfigAct push = Robolectric.buildActivity(PushTopixConfigAct.class).setup().get();
		ListView list = push.findViewById(R.id.home_push_topix_config_listview);
		// Waits until one row is drawn for each configured topic, so that child 0 exists.
		LocalHost.waitFor(() -> LocalHost.draw(push) && list.getChildCount() == config.settings.firebasePushTopics.size());
		((ViewGroup) list.getChildAt(0)).findViewById(R.id.home_push_topix_config_switch).performClick();
		// The default of true in this read means only a stored false passes, so a missing key
		// fails the test.
		assertFalse(PreferenceWriter.getBoolean(app, config.settings.firebasePushTopics.get(0).code, true));

		// The right toolbar button leads to the download settings screen, where the Wi-Fi switch
		// turns on Wi-Fi-only downloads.
		push.findViewById(R.id.home_push_topix_config_toolbar_button_right).performClick();
		assertEquals(DownloadTopixConfigAct.class.getName(), started().getComponent().getClassName());
		DownloadTopixConfigAct download = Robolectric.buildActivity(DownloadTopixConfigAct.class).setup().get();
		download.findViewById(R.id.home_download_topix_config_wifi_switch).performClick();
		assertTrue(PreferenceWriter.isWifiOnly(app));
	}

	@Test
	public void adminSettingIsInTheMenuAndKeepsItsAdDate() throws Exception {
		// Menu id 34 opens the admin setting screen.
		LocalHost.openHome(homeIntent).menuListener.onMenuItemSelected(34);
		assertEquals(AdminSetting.class.getName(), started().getComponent().getClassName());
		AdminSetting admin = Robolectric.buildActivity(AdminSetting.class).setup().get();
		// Selecting spinner item 2 must store ad_date_type 2.
		admin.add_date_type_spinner.setSelection(2);
		LocalHost.waitFor(() -> app.getSharedPreferences("admin_setting", 0).getInt("ad_date_type", 1) == 2);
		// The month argument is zero-based, as in DatePickerDialog, so month 0 appears as 01 in
		// the reopened screen's button text, and the button stays enabled with type 2 kept.
		admin.onDateSet(null, 2027, 0, 5);

		AdminSetting again = Robolectric.buildActivity(AdminSetting.class).setup().get();
		assertTrue(again.date_button.isEnabled());
		assertEquals("2027/01/05", again.date_button.getText().toString());
	}
}
