/*
 * Parses settings documents built in memory through AppSettings and checks both acceptance and
 * rejection. settingInfo gives every required key a local URL, plus one push topic, so each test
 * changes only the one thing it probes.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class AppSettingsTest {

	/**
	 * Removing any of these keys is expected to make the whole parse fail; each is filled with a
	 * URL ending in its own name, so assertions can tell fields apart.
	 */
	private static final String[] REQUIRED = { "start_url", "agree_url", "auth_url", "get_attribute_url", "scrap_url",
			"agree_text_url", "viewable_url", "content_dl_url", "media_url", "sub_media_url", "bookshelf_url",
			"backnumber_url", "ad_url", "word_url", "push_token_url", "push_type_url", "logdata_comment_url",
			"log_url", "advertise_log_url", "logout_url" };

	private static JSONObject settingInfo() throws JSONException {
		JSONObject info = new JSONObject();
		for (String key : REQUIRED) {
			info.put(key, "http://127.0.0.1/" + key);
		}
		info.put("firebase_push_topic", new org.json.JSONArray("[{\"text\":\"ニュース\",\"code\":\"push_news\"}]"));
		return info;
	}

	@Test
	public void parsesTheSettingsDocument() throws Exception {
		AppSettings settings = new AppSettings(new JSONObject().put("setting_info", settingInfo()).toString());

		assertEquals("http://127.0.0.1/start_url", settings.startUrl);
		assertEquals("http://127.0.0.1/agree_text_url", settings.agreeTextUrl);
		// Every required key is set, yet attributeUrl is expected to stay empty, so it is not
		// taken from get_attribute_url.
		assertEquals("", settings.attributeUrl);
		assertEquals("push_news", settings.firebasePushTopics.get(0).code);
	}

	@Test
	public void rejectsAnErrorResponseAndAMissingRequiredUrl() throws Exception {
		// A resultstatus of "0" has to be rejected even though its setting_info is complete.
		JSONObject error = new JSONObject().put("resultstatus", "0").put("setting_info", settingInfo());
		JSONObject info = settingInfo();
		info.remove("start_url");
		JSONObject incomplete = new JSONObject().put("setting_info", info);
		// Each case must throw JSONException; if the constructor returns, fail names the accepted
		// JSON.
		for (JSONObject json : new JSONObject[] { error, incomplete }) {
			try {
				new AppSettings(json.toString());
				fail("accepted " + json);
			} catch (JSONException expected) {
			}
		}
	}
}
