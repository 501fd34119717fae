/*
 * Turns a JSON settings string into public fields: endpoint URLs, contact details, region, TV and
 * inquiry lists, push topic lists, subscription products and an optional override set. Control
 * runs from the JSON-string constructor, or a direct call to parse, through one long parse that
 * reads the "setting_info" object. Required keys throw JSONException when missing, while optional
 * ones fall back to empty strings, empty lists, zero or, in a few cases, null. When "setting_info"
 * holds an "extra" object, parse builds a second instance in extraSettings. Each of its fields
 * takes the override value where one is given and the base value otherwise, and lists without an
 * override are shared with the base by reference. Callers read the fields directly once parse
 * returns, and the code never checks the format of any URL.
 */
package app.settings;

import app.api.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定情報
 */
public class AppSettings extends BaseResponse {

	/** 追加設定（未定義の項目は共通定義の設定を参照） */
	public AppSettings extraSettings;

	/**
	 * Required "log_url" value: parse throws JSONException if setting_info lacks it. extraSettings
	 * takes its own copy only when "extra" supplies the key.
	 */
	public String logUrl;
	/**
	 * Required "advertise_log_url" value, handled the same way as logUrl, including the override
	 * in extraSettings.
	 */
	public String advertiseLogUrl;

	// setting_infoの "service_url" 用
	public String serviceUrl;
	// setting_infoの "service_site_url" 用
	public String serviceSiteUrl;
	// setting_infoの "inquiry_nonmember_url" 用
	public String inquiryNonmemberUrl;
	// setting_infoの "inquiry_member_url" 用
	public String inquiryMemberUrl;
	// setting_infoの "inquiry_web_url" 用
	public String inquiryWebUrl;
	// setting_infoの "kinou_url" 用
	public String kinouUrl;
	// setting_infoの "scrap_web_page_url" 用
	public String scrapWebPageUrl;
	// setting_infoの "login_forgot_url" 用
	public String loginForgotUrl;
	// setting_infoの "login_forgot_account_url" 用
	public String loginForgotAccountUrl;
	// setting_infoの "login_detail_url" 用
	public String loginDetailUrl;
	// setting_infoの "login_regist_url" 用
	public String loginRegistUrl;
	// setting_infoの "heatmap_log_url" 用 ヒートマップログ アップロード用
	public String heatmapLogUrl;
	// setting_infoの "upload_scrap_url" 用 ユーザースクラップ アップロード用
	public String uploadScrapUrl;
	// setting_infoの "download_scrap_url" 用 ユーザースクラップ ダウンロード用
	public String downloadScrapUrl;
	// setting_infoの "sub_baitai_list" 用
	public ArrayList<SubArea> subBaitaiList;
	/**
	 * One entry of sub_baitai_list. The source object's "area" string must exist but is not
	 * stored; only its "contents" are kept.
	 */
	public static class SubArea {
		/**
		 * Strings from the entry's "contents" array, in array order. Parse sets a fresh list for
		 * every entry it builds.
		 */
		public ArrayList<String> contents;
	}
	// setting_infoの "user_agent_plus" 用
	public String userAgentPlus;
	/** ask_mail_addr */
	public String askMailAddr;
	/** ask_tel_num */
	public String askTelNum;
	// setting_infoの "regional_list" 用
	public ArrayList<RegionalItem> regionalList;
	/**
	 * Has no fields. regionalList and tvList hold one empty instance per source entry, so only
	 * their size and order carry information.
	 */
	public static class RegionalItem {
	}

	/** tv_list */
	public ArrayList<RegionalItem> tvList;

	// setting_infoの "app_top_web_url" 用
	public String appTopWebUrl;
	// setting_infoの "app_top_web2_url" 用
	public String appTopWeb2Url;

	/** FAQ */
	public String faqUrl;
	/** ご意見 */
	public String voiceUrl;
	// setting_infoの "norretra_start_api_url" 用
	public String startApiUrl;
	// setting_infoの "norretra_push_api_url" 用
	public String pushApiUrl;
	// setting_infoの "vast_log_epaper_url" 用
	public String vastLogEpaperUrl;
	/** ニュースアプリのパッケージ名 */
	public String newsAppPkg;
	// setting_infoの "region_select_interval_sec" 用
	public int regionSelectIntervalSec;
	// setting_infoの "inquiry_service" 用
	public ArrayList<InquiryService> inquiryServices;
	/**
	 * Empty placeholder like RegionalItem. inquiryServices holds one instance per
	 * "inquiry_service" entry that has both "code" and "name".
	 */
	public static class InquiryService {
	}


	// setting_infoの "firebase_default_push_topic" 用
	public ArrayList<TopicItem> firebaseDefaultPushTopics;
	// setting_infoの "firebase_push_topic" 用
	public ArrayList<TopicItem> firebasePushTopics;
	// setting_infoの "firebase_down_topic" 用
	public ArrayList<TopicItem> firebaseDownTopics;
	/**
	 * A push topic entry. text and code are required in every topic list.
	 */
	public static class TopicItem {
		public String text;
		public String code;
		/**
		 * Set only for firebase_down_topic entries; it stays null in default and regular push
		 * topics, which never read it.
		 */
		public String media;
	}
	// iap用の追加設定
	public String receiptCheckUrl;
	/**
	 * Never null after a successful parse, because an absent key or any failure while reading the
	 * array leaves an empty list.
	 */
	public ArrayList<IapSubscription> iapSubscriptionData;
	/**
	 * One subscription product. name falls back to an empty string when the source entry has no
	 * "name".
	 */
	public static class IapSubscription {
		public String productId;
		public String name;
		/**
		 * Initialized here so parse can append each "media_code" string without creating the list
		 * first.
		 */
		public ArrayList<String> mediaCodes = new ArrayList<>();
	}

	/**
	 * Required "start_url". The fields from here to infoHelpUrl mix required keys, which throw
	 * when missing, with optional ones that default to an empty string.
	 */
	public String startUrl;
	public String agreeUrl;
	public String authUrl;
	/**
	 * Optional: an empty string when "attribute_url" is absent, unlike getAttributeUrl, which is
	 * required.
	 */
	public String attributeUrl;		// 属性情報を登録・更新
	public String getAttributeUrl;	// 属性情報を取得
	public String scrapUrl;
	public String agreeTextUrl;		// 利用規約のテキスト本文を取得

	public String viewableUrl;
	/**
	 * Optional: an empty string when "viewable_medias_url" is absent, while viewableUrl above is
	 * required.
	 */
	public String viewableMediasUrl;
	public String contentDlUrl;
	public String mediaUrl;
	public String subMediaUrl;
	public String bookshelfUrl;
	public String backnumberUrl;

	public String adUrl;			// 広告一覧のURL
	/** 文字列交換用URL */
	public String wordUrl;

	public String pushTokenUrl;		// プッシュ通知のトークン登録
	/**
	 * Optional "search_db_url"; an empty string when absent.
	 */
	public String searchDbUrl;

	/**
	 * Optional "headline_link_url"; an empty string when absent.
	 */
	public String headlineLinkUrl;
	public String pushTypeUrl;		// Push通知の種類を取得
	public String logdataCommentUrl;	// ユーザー操作ログを送信
	public String logoutUrl;		// ログアウト
	/**
	 * Optional "info_help_url"; an empty string when absent.
	 */
	public String infoHelpUrl;
	// setting_infoの "hospitality_url" 用
	public String hospitalityUrl;


	/**
	 * Leaves every field at its Java default (null, or 0 for the interval). parse uses this
	 * constructor to build extraSettings, so any field parse never assigns there stays null.
	 */
	public AppSettings() {
	}

	/**
	 * 設定情報ファイルのパース
	 * @param json_str 設定ＪＳＯＮデータ
	 */
	public AppSettings(String json_str) throws JSONException  {
		// Delegates to parse, so any JSONException it throws escapes the constructor and no
		// instance is returned.
		parse(json_str);
	}

	/**
	 * 設定情報ファイルのパース
	 * @param json_str 設定ＪＳＯＮデータ
	 */
	public final void parse(String json_str) throws JSONException {
		// Throws JSONException when the string is not a JSON object, before any field is touched.
		JSONObject json = new JSONObject(json_str);

		// Reset before the error check, so a payload carrying "resultstatus" still empties this
		// list while every other field keeps what it held before.
		subBaitaiList = new ArrayList<SubArea>();
		// エラー対応
		if (json.has("resultstatus")) {
			// Any top-level "resultstatus" key, whatever its value, aborts parsing with an
			// exception whose message is empty.
			throw new JSONException("");
		}

		// Required: a missing or non-object "setting_info" throws JSONException.
		JSONObject settings = json.getJSONObject("setting_info");

		// Keys read with a bare getString are mandatory. If one is missing, parse throws; fields
		// assigned before that point keep their new values, and later ones keep their old values.
		startUrl           = settings.getString("start_url");
		agreeUrl           = settings.getString("agree_url");
		authUrl            = settings.getString("auth_url");
		// Optional keys follow this pattern: they are read when present and set to an empty string
		// otherwise, so fields handled this way are never null after parse.
		if (settings.has("attribute_url")) {
			attributeUrl       = settings.getString("attribute_url");
		} else {
			attributeUrl = "";
		}
		// Required, even though its companion attributeUrl is optional.
		getAttributeUrl      = settings.getString("get_attribute_url");
		scrapUrl           = settings.getString("scrap_url");
		agreeTextUrl       = settings.getString("agree_text_url");
		viewableUrl        = settings.getString("viewable_url");
		if (settings.has("viewable_medias_url")) {
			viewableMediasUrl  = settings.getString("viewable_medias_url");
		} else {
			viewableMediasUrl = "";
		}
		contentDlUrl       = settings.getString("content_dl_url");
		mediaUrl           = settings.getString("media_url");
		subMediaUrl        = settings.getString("sub_media_url");
		bookshelfUrl       = settings.getString("bookshelf_url");
		backnumberUrl      = settings.getString("backnumber_url");

		adUrl              = settings.getString("ad_url");
		wordUrl            = settings.getString("word_url");
		pushTokenUrl       = settings.getString("push_token_url");
		if (settings.has("search_db_url")) {
			searchDbUrl        = settings.getString("search_db_url");
		} else {
			searchDbUrl = "";
		}

		if (settings.has("headline_link_url")) {
			headlineLinkUrl = settings.getString("headline_link_url");
		} else {
			headlineLinkUrl = "";
		}

		pushTypeUrl        = settings.getString("push_type_url");
		logdataCommentUrl  = settings.getString("logdata_comment_url");
		logUrl             = settings.getString("log_url");
		advertiseLogUrl    = settings.getString("advertise_log_url");
		logoutUrl          = settings.getString("logout_url");
		if (settings.has("info_help_url")) {
			infoHelpUrl = settings.getString("info_help_url");
		} else {
			infoHelpUrl = "";
		}


		if (settings.has("hospitality_url")) {
			hospitalityUrl = settings.getString("hospitality_url");
		} else {
			hospitalityUrl = "";
		}

		if (settings.has("service_url")) {
			serviceUrl = settings.getString("service_url");
		} else {
			serviceUrl = "";
		}
		if (settings.has("service_site_url")) {
			serviceSiteUrl = settings.getString("service_site_url");
		} else {
			serviceSiteUrl = "";
		}
		if (settings.has("inquiry_nonmember_url")) {
			inquiryNonmemberUrl = settings.getString("inquiry_nonmember_url");
		} else {
			inquiryNonmemberUrl = "";
		}
		if (settings.has("inquiry_member_url")) {
			inquiryMemberUrl = settings.getString("inquiry_member_url");
		} else {
			inquiryMemberUrl = "";
		}
		// user_agent_plus is optional like the URLs around it; when it is absent, the value is an
		// empty string.
		if (settings.has("user_agent_plus")) {
			userAgentPlus = settings.getString("user_agent_plus");
		} else {
			userAgentPlus = "";
		}

		if (settings.has("scrap_web_page_url")) {
			scrapWebPageUrl = settings.getString("scrap_web_page_url");
		} else {
			scrapWebPageUrl = "";
		}

		if (settings.has("login_forgot_url")) {
			loginForgotUrl = settings.getString("login_forgot_url");
		} else {
			loginForgotUrl = "";
		}
		if (settings.has("login_regist_url")) {
			loginRegistUrl = settings.getString("login_regist_url");
		} else {
			loginRegistUrl = "";
		}
		if (settings.has("login_forgot_account_url")) {
			loginForgotAccountUrl = settings.getString("login_forgot_account_url");
		} else {
			loginForgotAccountUrl = "";
		}
		if (settings.has("login_detail_url")) {
			loginDetailUrl = settings.getString("login_detail_url");
		} else {
			loginDetailUrl = "";
		}

		// ヒートマップログ アップロード用
		if (settings.has("heatmap_log_url")) {
			// There is no else branch here, unlike the keys above. When the key is absent, the
			// field keeps its previous value, which is null on a fresh instance, so readers must
			// handle null.
			heatmapLogUrl = settings.getString("heatmap_log_url");
		}

		// ユーザースクラップ アップロード用
		if (settings.has("upload_scrap_url")) {
			// Same as heatmapLogUrl: without the key, the field keeps its previous value, possibly
			// null.
			uploadScrapUrl = settings.getString("upload_scrap_url");
		}

		// ユーザースクラップ ダウンロード用
		if (settings.has("download_scrap_url")) {
			// Same as heatmapLogUrl: without the key, the field keeps its previous value, possibly
			// null.
			downloadScrapUrl = settings.getString("download_scrap_url");
		}

		// サブ媒体
		if (settings.has("sub_baitai_list")) {
			// getJSONArray throws if the key holds a non-array value, because there is no
			// instanceof guard here, unlike regional_list below.
			JSONArray sub_baitai_list = settings.getJSONArray("sub_baitai_list");
			for (int h = 0; h < sub_baitai_list.length(); h ++) {
				// Each element must be an object with an "area" string and a "contents" array, or
				// the whole parse throws.
				JSONObject listObj = sub_baitai_list.getJSONObject(h);
				SubArea sa = new SubArea();
				// 項目は保持しない（読み取りのみ）
				listObj.getString("area");
				// Every element of contents is read as a string. For example, contents ["a","b"]
				// gives sa.contents of size 2 in the same order, and an empty array gives an empty
				// list.
				JSONArray contents = listObj.getJSONArray("contents");
				sa.contents = new ArrayList<>();
				for (int i = 0; i < contents.length(); i ++) {
					sa.contents.add(contents.getString(i));
				}

				subBaitaiList.add(sa);
			}
		}

		/** ask_mail_addr */
		if (settings.has("ask_mail_addr")) {
			askMailAddr = settings.getString("ask_mail_addr");
		} else {
			askMailAddr = "";
		}
		/** ask_tel_num */
		if (settings.has("ask_tel_num")) {
			askTelNum = settings.getString("ask_tel_num");
		} else {
			askTelNum = "";
		}
		/** area */
		regionalList = new ArrayList<RegionalItem>();
		// The instanceof test means a key that is present with a non-array value, such as a
		// string, is skipped and the list stays empty instead of throwing.
		if (settings.has("regional_list") && ((settings.get("regional_list") instanceof JSONArray))) {
			JSONArray regional_list = settings.getJSONArray("regional_list");
			for (int i = 0; i < regional_list.length(); i++) {
				// Each element still needs "code" and "name" strings even though nothing is kept.
				// A missing one aborts the whole parse.
				JSONObject listObj = regional_list.getJSONObject(i);
				RegionalItem ri = new RegionalItem();
				// 項目は保持しない（読み取りのみ）
				listObj.getString("code");
				listObj.getString("name");
				// url is optional, and when present it is read but discarded.
				if (listObj.has("url")) {
					listObj.getString("url");
				}
				regionalList.add(ri);
			}
		}
		/** tv */
		tvList = new ArrayList<RegionalItem>();
		// Same guard and empty-placeholder handling as regional_list, but entries here have no
		// optional url.
		if (settings.has("tv_list") && ((settings.get("tv_list") instanceof JSONArray))) {
			JSONArray tv_list = settings.getJSONArray("tv_list");
			for (int i = 0; i < tv_list.length(); i++) {
				JSONObject listObj = tv_list.getJSONObject(i);
				RegionalItem ri = new RegionalItem();
				listObj.getString("code");
				listObj.getString("name");
				tvList.add(ri);
			}
		}

		if (settings.has("app_top_web_url")) {
			appTopWebUrl = settings.getString("app_top_web_url");
		} else {
			appTopWebUrl = "";
		}
		if (settings.has("app_top_web2_url")) {
			appTopWeb2Url = settings.getString("app_top_web2_url");
		} else {
			appTopWeb2Url = "";
		}

		// 以下の項目は保持しない（読み取りのみ）
		if (settings.has("web_cookie_api_url")) {
			settings.getString("web_cookie_api_url");
		}
		if (settings.has("webpage_auth_key")) {
			settings.getString("webpage_auth_key");
		}
		if (settings.has("webpage_auth_pass")) {
			settings.getString("webpage_auth_pass");
		}
		if (settings.has("info_message_list_api_url")) {
			settings.getString("info_message_list_api_url");
		}
		if (settings.has("push_message_list_api_url")) {
			settings.getString("push_message_list_api_url");
		}

		// Optional; an empty string when "faq_url" is absent.
		if (settings.has("faq_url")) {
			faqUrl = settings.getString("faq_url");
		} else {
			faqUrl = "";
		}
		if (settings.has("voice_url")) {
			voiceUrl = settings.getString("voice_url");
		} else {
			voiceUrl = "";
		}

		/** 未定義時空文字とする */
		if (settings.has("norretra_start_api_url")) {
			startApiUrl = settings.getString("norretra_start_api_url");
		} else {
			startApiUrl = "";
		}
		/** 未定義時空文字とする */
		if (settings.has("norretra_push_api_url")) {
			pushApiUrl = settings.getString("norretra_push_api_url");
		} else {
			pushApiUrl = "";
		}

		/** 未定義時空文字とする */
		if (settings.has("vast_log_epaper_url")) {
			vastLogEpaperUrl = settings.getString("vast_log_epaper_url");
		} else {
			vastLogEpaperUrl = "";
		}


		/** ニュースアプリのパッケージ名（未定義時空文字とする） */
		if (settings.has("news_app_pkg")) {
			newsAppPkg = settings.getString("news_app_pkg");
		} else {
			newsAppPkg = "";
		}

		// 数値に変換できない場合は0とする
		if (settings.has("region_select_interval_sec")) {
			// The value is read as a string and converted separately, so non-numeric text or an
			// int overflow lands in the catch rather than escaping parse.
			String intervalSec = settings.getString("region_select_interval_sec");
			try {
				// For example, "30" yields 30, while "abc" or "3000000000" (beyond int range)
				// throw NumberFormatException and give 0. Text such as "-5" parses to -5, and no
				// range check follows.
				regionSelectIntervalSec = Integer.valueOf(intervalSec);
			} catch (Exception ie) {
				regionSelectIntervalSec = 0;
			}
		} else {
			regionSelectIntervalSec = 0;
		}

		/** サービスセンター・ヘルプセンターのお問い合わせ先 */

		inquiryServices = new ArrayList<InquiryService>();
		// Same instanceof guard as regional_list, so a non-array value leaves the list empty.
		if (settings.has("inquiry_service") && ((settings.get("inquiry_service") instanceof JSONArray))) {
			JSONArray inquiry_service = settings.getJSONArray("inquiry_service");
			for (int i = 0; i < inquiry_service.length(); i++) {
				// Each entry needs "code" and "name" strings or parse throws, but only an empty
				// placeholder is stored.
				JSONObject listObj = inquiry_service.getJSONObject(i);
				InquiryService isr = new InquiryService();
				// 項目は保持しない（読み取りのみ）
				listObj.getString("code");
				listObj.getString("name");
				inquiryServices.add(isr);
			}
		}

		if (settings.has("inquiry_web_url")) {
			inquiryWebUrl = settings.getString("inquiry_web_url");
		} else {
			inquiryWebUrl = "";
		}
		if (settings.has("kinou_url")) {
			kinouUrl = settings.getString("kinou_url");
		} else {
			kinouUrl = "";
		}

		/** Push通知 アラートリスト */
		firebaseDefaultPushTopics = new ArrayList<TopicItem>();
		// Default push topics are parsed only for this instance; the extra block below never
		// assigns this list to extraSettings.
		if (settings.has("firebase_default_push_topic") && ((settings.get("firebase_default_push_topic") instanceof JSONArray))) {
			JSONArray firebase_default_push_topic = settings.getJSONArray("firebase_default_push_topic");
			for (int i = 0; i < firebase_default_push_topic.length(); i++) {
				JSONObject listObj = firebase_default_push_topic.getJSONObject(i);
				TopicItem ti = new TopicItem();
				// text and code are required per entry. media is not read here, so it stays null.
				ti.text = listObj.getString("text");
				ti.code = listObj.getString("code");
				firebaseDefaultPushTopics.add(ti);
			}
		}
		firebasePushTopics = new ArrayList<TopicItem>();
		// Same guard and per-entry rules as the default topics: text and code are required, and
		// media stays null.
		if (settings.has("firebase_push_topic") && ((settings.get("firebase_push_topic") instanceof JSONArray))) {
			JSONArray firebase_push_topic = settings.getJSONArray("firebase_push_topic");
			for (int i = 0; i < firebase_push_topic.length(); i++) {
				JSONObject listObj = firebase_push_topic.getJSONObject(i);
				TopicItem ti = new TopicItem();
				ti.text = listObj.getString("text");
				ti.code = listObj.getString("code");
				firebasePushTopics.add(ti);
			}
		}
		/** ダウンロード 通知対象リスト */
		firebaseDownTopics = new ArrayList<TopicItem>();
		// Download topics use the same guard, but each entry has three required strings.
		if (settings.has("firebase_down_topic") && ((settings.get("firebase_down_topic") instanceof JSONArray))) {
			JSONArray firebase_down_topic = settings.getJSONArray("firebase_down_topic");
			for (int i = 0; i < firebase_down_topic.length(); i++) {
				JSONObject listObj = firebase_down_topic.getJSONObject(i);
				TopicItem ti = new TopicItem();
				ti.text = listObj.getString("text");
				ti.code = listObj.getString("code");
				// media is required only for download topics, and a missing one throws.
				ti.media = listObj.getString("media");
				firebaseDownTopics.add(ti);
			}
		}

		// 以下の項目は保持しない（読み取りのみ）
		if (settings.has("dairiten_api_url")) {
			String dairitenApiUrl = settings.getString("dairiten_api_url");
		}
		if (settings.has("receipt_check_url")) {
			// The one optional URL that falls back to null rather than an empty string, so readers
			// must check for null.
			receiptCheckUrl = settings.getString("receipt_check_url");
		} else {
			receiptCheckUrl = null;
		}
		if (settings.has("privacy_policy_url")) {
			String privacyPolicyUrl = settings.getString("privacy_policy_url");
		}
		if (settings.has("purchase_info_url")) {
			String purchaseInfoUrl = settings.getString("purchase_info_url");
		}
		if (settings.has("session_check_url")) {
			String sessionCheckUrl = settings.getString("session_check_url");
		}

		if (settings.has("reg_history_api_url")) {
			String reg_history_api_url = settings.getString("reg_history_api_url");
		}
		if (settings.has("get_token_api_url")) {
			String get_token_api_url = settings.getString("get_token_api_url");
		}
		if (settings.has("token_auth_api_url")) {
			String token_auth_api_url = settings.getString("token_auth_api_url");
		}
		if (settings.has("purchase_page_url")) {
			String purchase_page_url = settings.getString("purchase_page_url");
		}

		/**
		 * 定期購読：プロダクトIDごとの媒体コード
		 * 解析に失敗した場合は空とする
		 */
		if (settings.has("iap_subscription_data")) {
			// The try covers the whole array. One bad entry, such as one missing product_id or
			// with a non-array media_code, replaces every entry parsed so far with an empty list.
			try {
				JSONArray iap_subscription_data = settings.getJSONArray("iap_subscription_data");
				// Assigned inside the try. If the loop fails, the catch replaces this partly
				// filled list.
				iapSubscriptionData = new ArrayList<IapSubscription>();
				for (int i = 0; i < iap_subscription_data.length(); i++) {
					IapSubscription iapOne = new IapSubscription();
					JSONObject subsObj = iap_subscription_data.getJSONObject(i);
					// product_id is required per entry; a missing one sends control to the catch
					// below.
					iapOne.productId = subsObj.getString("product_id");
					// media_code must be an array. An empty array gives an empty mediaCodes list.
					JSONArray subsArr = subsObj.getJSONArray("media_code");
					for (int m = 0; m < subsArr.length(); m++) {
						iapOne.mediaCodes.add(subsArr.getString(m));
					}
					// name is optional, unlike product_id and media_code.
					if (subsObj.has("name")) {
						iapOne.name = subsObj.getString("name");
					} else {
						iapOne.name = "";
					}
					iapSubscriptionData.add(iapOne);
				}
			} catch (Exception ie) {
				// Any failure inside the try, including a non-array "iap_subscription_data", ends
				// here with an empty list.
				iapSubscriptionData = new ArrayList<IapSubscription>();
			}
		} else {
			/** 未定義時は空定義 */
			iapSubscriptionData = new ArrayList<IapSubscription>();
		}

		/* 追加設定 */
		if (settings.has("extra")) {
			// An "extra" value that is not an object throws JSONException, aborting parse after
			// all base fields are already set.
			JSONObject extra = settings.getJSONObject("extra");
			// Replaced on each parse that has "extra". When "extra" is absent, this field is not
			// cleared, so it keeps the value from any earlier parse, or null on a fresh instance.
			extraSettings = new AppSettings();
			/** 未定義の項目は共通定義の設定参照 */
			extraSettings.startUrl = extra.has("start_url") ? extra.getString("start_url") : startUrl;
			extraSettings.agreeUrl = extra.has("agree_url") ? extra.getString("agree_url") : agreeUrl;
			extraSettings.authUrl  = extra.has("auth_url")  ? extra.getString("auth_url")  : authUrl;
			extraSettings.attributeUrl = extra.has("attribute_url")  ? extra.getString("attribute_url")  : attributeUrl;
			extraSettings.getAttributeUrl = extra.has("get_attribute_url") ? extra.getString("get_attribute_url") : getAttributeUrl;
			extraSettings.scrapUrl = extra.has("scrap_url") ? extra.getString("scrap_url") : scrapUrl;
			/** 利用規約のテキスト本文を取得 */
			extraSettings.agreeTextUrl  = extra.has("agree_text_url")  ? extra.getString("agree_text_url") : agreeTextUrl;

			extraSettings.viewableUrl  = extra.has("viewable_url")  ? extra.getString("viewable_url") : viewableUrl;
			extraSettings.viewableMediasUrl  = extra.has("viewable_medias_url")  ? extra.getString("viewable_medias_url") : viewableMediasUrl;
			extraSettings.contentDlUrl = extra.has("content_dl_url") ? extra.getString("content_dl_url") : contentDlUrl;
			extraSettings.mediaUrl     = extra.has("media_url")     ? extra.getString("media_url") : mediaUrl;
			extraSettings.subMediaUrl     = extra.has("sub_media_url")     ? extra.getString("sub_media_url") : subMediaUrl;
			extraSettings.bookshelfUrl  = extra.has("bookshelf_url")  ? extra.getString("bookshelf_url") : bookshelfUrl;
			extraSettings.backnumberUrl = extra.has("backnumber_url") ? extra.getString("backnumber_url") : backnumberUrl;
			extraSettings.adUrl        = extra.has("ad_url")        ? extra.getString("ad_url") : adUrl;
			extraSettings.wordUrl        = extra.has("word_url")        ? extra.getString("word_url") : wordUrl;
			extraSettings.pushTokenUrl = extra.has("push_token_url") ? extra.getString("push_token_url") : pushTokenUrl;

			extraSettings.searchDbUrl = extra.has("search_db_url") ? extra.getString("search_db_url") : searchDbUrl;

			extraSettings.headlineLinkUrl = extra.has("headline_link_url") ? extra.getString("headline_link_url") : headlineLinkUrl;

			extraSettings.pushTypeUrl  = extra.has("push_type_url")  ? extra.getString("push_type_url") : pushTypeUrl;
			extraSettings.logdataCommentUrl  = extra.has("logdata_comment_url")  ? extra.getString("logdata_comment_url") : logdataCommentUrl;
			extraSettings.logUrl       = extra.has("log_url")       ? extra.getString("log_url") : logUrl;
			extraSettings.advertiseLogUrl    = extra.has("advertise_log_url")  ? extra.getString("advertise_log_url") : advertiseLogUrl;
			extraSettings.logoutUrl    = extra.has("logout_url")    ? extra.getString("logout_url") : logoutUrl;
			extraSettings.infoHelpUrl  = extra.has("info_help_url")  ? extra.getString("info_help_url") : infoHelpUrl;
			extraSettings.hospitalityUrl = extra.has("hospitality_url") ? extra.getString("hospitality_url") : hospitalityUrl;

			extraSettings.serviceUrl = extra.has("service_url") ? extra.getString("service_url") : serviceUrl;
			extraSettings.serviceSiteUrl = extra.has("service_site_url") ? extra.getString("service_site_url") : serviceSiteUrl;
			extraSettings.inquiryNonmemberUrl = extra.has("inquiry_nonmember_url") ? extra.getString("inquiry_nonmember_url") : inquiryNonmemberUrl;
			extraSettings.inquiryMemberUrl = extra.has("inquiry_member_url") ? extra.getString("inquiry_member_url") : inquiryMemberUrl;
			extraSettings.userAgentPlus = extra.has("user_agent_plus") ? extra.getString("user_agent_plus") : userAgentPlus;
			extraSettings.scrapWebPageUrl = extra.has("scrap_web_page_url") ? extra.getString("scrap_web_page_url") : scrapWebPageUrl;

			extraSettings.loginForgotUrl  = extra.has("login_forgot_url")   ? extra.getString("login_forgot_url") : loginForgotUrl;
			extraSettings.loginRegistUrl  = extra.has("login_regist_url")   ? extra.getString("login_regist_url") : loginRegistUrl;
			extraSettings.loginForgotAccountUrl  = extra.has("login_forgot_account_url") ? extra.getString("login_forgot_account_url") : loginForgotAccountUrl;
			extraSettings.loginDetailUrl  = extra.has("login_detail_url")   ? extra.getString("login_detail_url") : loginDetailUrl;

			/** ヒートマップログ アップロード用 */
			extraSettings.heatmapLogUrl = extra.has("heatmap_log_url") ? extra.getString("heatmap_log_url") : heatmapLogUrl;

			/** ユーザースクラップ アップロード・ダウンロード用 */
			extraSettings.uploadScrapUrl = extra.has("upload_scrap_url") ? extra.getString("upload_scrap_url") : uploadScrapUrl;
			// The base fallback can be null here, since the base parse leaves the heatmap and
			// scrap upload and download URLs unset when their keys are absent.
			extraSettings.downloadScrapUrl = extra.has("download_scrap_url") ? extra.getString("download_scrap_url") : downloadScrapUrl;

			// サブ媒体
			if (extra.has("sub_baitai_list")) {
				// Only presence is checked here, not type, so a non-array value throws instead of
				// falling back to the base list.
				extraSettings.subBaitaiList = new ArrayList<SubArea>();
				JSONArray sub_baitai_list = extra.getJSONArray("sub_baitai_list");
				for (int h = 0; h < sub_baitai_list.length(); h ++) {
					JSONObject listObj = sub_baitai_list.getJSONObject(h);
					SubArea sa = new SubArea();
					// 項目は保持しない（読み取りのみ）
					listObj.getString("area");
					JSONArray contents = listObj.getJSONArray("contents");
					sa.contents = new ArrayList<>();
					for (int i = 0; i < contents.length(); i ++) {
						sa.contents.add(contents.getString(i));
					}

					extraSettings.subBaitaiList.add(sa);
				}
			} else {
				// Shares the base list object rather than copying it, so a change made through
				// either instance's field shows in both.
				extraSettings.subBaitaiList = this.subBaitaiList;
			}
			/** ask_mail_addr */
			extraSettings.askMailAddr  = extra.has("ask_mail_addr")  ? extra.getString("ask_mail_addr") : askMailAddr;
			/** ask_tel_num */
			extraSettings.askTelNum  = extra.has("ask_tel_num")  ? extra.getString("ask_tel_num") : askTelNum;
			/** area */
			if (extra.has("regional_list") && ((extra.get("regional_list") instanceof JSONArray))) {
				// A fresh list is built only when the override is present and is an array; each
				// entry still needs "code" and "name".
				extraSettings.regionalList = new ArrayList<RegionalItem>();
				JSONArray regional_list = extra.getJSONArray("regional_list");
				for (int i = 0; i < regional_list.length(); i++) {
					JSONObject listObj = regional_list.getJSONObject(i);
					RegionalItem ri = new RegionalItem();
					// 項目は保持しない（読み取りのみ）
					listObj.getString("code");
					listObj.getString("name");
					if (listObj.has("url")) {
						listObj.getString("url");
					}
					extraSettings.regionalList.add(ri);
				}
			} else {
				// Shares the base regionalList object; no copy is made.
				extraSettings.regionalList = this.regionalList;
			}
			/** tv */
			if (extra.has("tv_list") && ((extra.get("tv_list") instanceof JSONArray))) {
				// Same rule as regionalList: a fresh list only for an array-valued override.
				extraSettings.tvList = new ArrayList<RegionalItem>();
				JSONArray tv_list = extra.getJSONArray("tv_list");
				for (int i = 0; i < tv_list.length(); i++) {
					JSONObject listObj = tv_list.getJSONObject(i);
					RegionalItem ri = new RegionalItem();
					listObj.getString("code");
					listObj.getString("name");
					extraSettings.tvList.add(ri);
				}
			} else {
				// Shares the base tvList object; no copy is made.
				extraSettings.tvList = this.tvList;
			}

			extraSettings.appTopWebUrl = extra.has("app_top_web_url") ? extra.getString("app_top_web_url") : appTopWebUrl;
			extraSettings.appTopWeb2Url = extra.has("app_top_web2_url") ? extra.getString("app_top_web2_url") : appTopWeb2Url;
			extraSettings.faqUrl  = extra.has("faq_url")  ? extra.getString("faq_url") : faqUrl;
			extraSettings.voiceUrl  = extra.has("voice_url")  ? extra.getString("voice_url") : voiceUrl;
			// The override keys keep the "norretra_" prefix used in the base, while the fields
			// drop it.
			extraSettings.startApiUrl  = extra.has("norretra_start_api_url")  ? extra.getString("norretra_start_api_url") : startApiUrl;
			extraSettings.pushApiUrl  = extra.has("norretra_push_api_url")  ? extra.getString("norretra_push_api_url") : pushApiUrl;
			extraSettings.vastLogEpaperUrl  = extra.has("vast_log_epaper_url")  ? extra.getString("vast_log_epaper_url") : vastLogEpaperUrl;
			extraSettings.newsAppPkg  = extra.has("news_app_pkg")  ? extra.getString("news_app_pkg") : newsAppPkg;

			// 数値に変換できない場合は共通定義の値とする
			if (extra.has("region_select_interval_sec")) {
				// An unparseable override falls back to the base interval, not to 0. For example,
				// base "30" with extra "abc" gives 30 here, while base "abc" with no override
				// gives 0 in both instances.
				String intervalSec = extra.getString("region_select_interval_sec");
				try {
					extraSettings.regionSelectIntervalSec = Integer.valueOf(intervalSec);
				} catch (Exception ie) {
					extraSettings.regionSelectIntervalSec = this.regionSelectIntervalSec;
				}
			} else {
				extraSettings.regionSelectIntervalSec = this.regionSelectIntervalSec;
			}

			/** サービスセンター・ヘルプセンターのお問い合わせ先 */
			if (extra.has("inquiry_service") && ((extra.get("inquiry_service") instanceof JSONArray))) {
				// A fresh list is built only when the override is present and is an array; each
				// entry still needs "code" and "name".
				extraSettings.inquiryServices = new ArrayList<InquiryService>();
				JSONArray inquiry_service = extra.getJSONArray("inquiry_service");
				for (int i = 0; i < inquiry_service.length(); i++) {
					JSONObject listObj = inquiry_service.getJSONObject(i);
					InquiryService isr = new InquiryService();
					// 項目は保持しない（読み取りのみ）
					listObj.getString("code");
					listObj.getString("name");
					extraSettings.inquiryServices.add(isr);
				}
			} else {
				// Shares the base inquiryServices object; no copy is made.
				extraSettings.inquiryServices = this.inquiryServices;
			}
			extraSettings.inquiryWebUrl = extra.has("inquiry_web_url") ? extra.getString("inquiry_web_url") : inquiryWebUrl;
			extraSettings.kinouUrl = extra.has("kinou_url") ? extra.getString("kinou_url") : kinouUrl;

			// Only push and download topics are overridden. firebaseDefaultPushTopics,
			// receiptCheckUrl and iapSubscriptionData are never set on extraSettings, so they stay
			// null there.
			if (extra.has("firebase_push_topic") && ((extra.get("firebase_push_topic") instanceof JSONArray))) {
				extraSettings.firebasePushTopics = new ArrayList<TopicItem>();
				JSONArray firebase_push_topic = extra.getJSONArray("firebase_push_topic");
				for (int i = 0; i < firebase_push_topic.length(); i++) {
					JSONObject listObj = firebase_push_topic.getJSONObject(i);
					TopicItem ti = new TopicItem();
					ti.text  = listObj.getString("text");
					ti.code  = listObj.getString("code");
					extraSettings.firebasePushTopics.add(ti);
				}
			} else {
				// Shares the base firebasePushTopics object; no copy is made.
				extraSettings.firebasePushTopics = this.firebasePushTopics;
			}
			if (extra.has("firebase_down_topic") && ((extra.get("firebase_down_topic") instanceof JSONArray))) {
				extraSettings.firebaseDownTopics = new ArrayList<TopicItem>();
				JSONArray firebase_down_topic = extra.getJSONArray("firebase_down_topic");
				for (int i = 0; i < firebase_down_topic.length(); i++) {
					JSONObject listObj = firebase_down_topic.getJSONObject(i);
					TopicItem ti = new TopicItem();
					ti.text  = listObj.getString("text");
					ti.code  = listObj.getString("code");
					// As in the base list, media is required for every download topic in the
					// override.
					ti.media = listObj.getString("media");
					extraSettings.firebaseDownTopics.add(ti);
				}
			} else {
				// Shares the base firebaseDownTopics object; no copy is made.
				extraSettings.firebaseDownTopics = this.firebaseDownTopics;
			}
		}		 // extra
	}
}
