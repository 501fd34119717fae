/*
 * Describes one call to the server API. Each constructor fills a parameter map for a specific
 * endpoint, sets request flags inherited from BaseRequest, and sets kind, which decides the
 * response type that parse builds from the returned text. Most constructors send a common block of
 * app and device details (package, version, device id and model, time, time zone, locale, OS
 * release), followed by call-specific fields. parse never throws: if the chosen response cannot be
 * built, the error is printed and null is returned.
 */
package net.rentarex;

import android.content.Context;
import android.util.Base64;

import app.ads.InterstitialAdConfig;
import app.api.AgreementResponse;
import app.api.BaseRequest;
import app.api.BaseResponse;
import app.api.ContentListResponse;
import app.api.DownloadLogResponse;
import app.device.AppVersionUtil;
import app.device.IntentUtil;
import app.device.SecurityPrefs;
import app.settings.AppSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Информация для подключения к нужной странице и обработки результата. 
 */
public class ApiRequest extends BaseRequest {

	/**
	 * Selects the type parse builds: 0 ServerResponse, 1 InterstitialAdConfig, 2
	 * AgreementResponse, 3 ContentListResponse, 4 DownloadLogResponse, else AppSettings.
	 */
	public int kind;
	
	/**
	 * Each branch catches any exception from the response constructor, prints it and leaves res
	 * null, so a caller must treat null as an unparseable reply; kinds outside 0 to 4, such as 5,
	 * fall to the default and build AppSettings.
	 */
	@Override
	public BaseResponse parse(String dstr) { 
		BaseResponse res = null;
			switch(kind)
			{
				case 0:		
					try {
						res = new ServerResponse(dstr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:			
					try {	
						res = new InterstitialAdConfig(dstr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						res = new AgreementResponse(dstr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						res = new ContentListResponse(dstr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						res = new DownloadLogResponse(dstr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					try {
						res = new AppSettings(dstr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}

		return res;
	}
		
	/**
	 * Basic request of the given kind
	 * @param context context
	 * @param url    Server URL
	 * @param fname  arbitrary file name appended to url
	 */
	public ApiRequest(Context context, String url, String fname, int kind) {
		super(context, url, fname);
		// Set after super so that parse can choose the response type; this constructor sets no
		// parameters itself.
		this.kind = kind;
	}	

	/**
	 * Request of kind 5; any other kind makes an authentication request without auth type
	 */
	public ApiRequest(Context context, String url, String fname, String cipherKey, String cipherIv, String userAgent, int kind) {
		// Only 5 is kept; every other value becomes 2, so passing 3, for example, still yields an
		// AgreementResponse from parse, while 5 yields AppSettings.
		this(context, url, fname, kind != 5 ? 2 : 5);
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		this.cacheable = false;		
		this.decrypted = true;
		this.keyed = true;
		this.useParams = true;
		params = new HashMap<String, String>();
		params.put("pkg", context.getPackageName());
		params.put("appver", AppVersionUtil.getVersionName(context));
		// The build number is always sent as 0.
		params.put("buildno", String.valueOf(0));
		params.put("devid", SecurityPrefs.getUniqueKey(context));
		params.put("devmodel",  IntentUtil.getDeviceModel(false));
		// devtime and reqtoken each read the clock separately, so they can differ by a few
		// milliseconds.
		TimeStamps.putTimestamp(params, "devtime");
		params.put("timezone", TimeZone.getDefault().getDisplayName());
		params.put("locale", Locale.getDefault().toString());
		params.put("osver", android.os.Build.VERSION.RELEASE);
		// Kind 5 requests go without devtype; all others send 3.
		if (kind != 5) params.put("devtype", "3");
		TimeStamps.putTimestamp(params, "reqtoken");
	}
	
	/**
	 * To make authentication request
	 */	
	public ApiRequest(Context context, String url, String fname, String cipherKey, String cipherIv, String userAgent, String authType) {
		this(context, url, fname, 2);
		this.kind = 2;
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		this.cacheable = false;		
		this.decrypted = true;
		this.keyed = true;
		this.useParams = true;
		params = new HashMap<String, String>();
		params.put("pkg", context.getPackageName());
		params.put("appver", AppVersionUtil.getVersionName(context));
		params.put("buildno", String.valueOf(0));
		params.put("devid", SecurityPrefs.getUniqueKey(context));
		params.put("devmodel",  IntentUtil.getDeviceModel(false));
		TimeStamps.putTimestamp(params, "devtime");
		params.put("timezone", TimeZone.getDefault().getDisplayName());
		params.put("locale", Locale.getDefault().toString());
		params.put("osver", android.os.Build.VERSION.RELEASE);
		params.put("devtype", "3");
       	params.put("reqtoken", String.valueOf(System.currentTimeMillis()));
      	// An authType of "-1" leaves out the authtype parameter; any other value is sent as is,
      	// and a null authType throws NullPointerException here.
      	if (!authType.equals("-1")) params.put("authtype", authType);
	}

	/**
	 * To upload the purchase receipt
	 *
	 */
	public ApiRequest(Context context, String url, String fname, String cipherKey, String cipherIv, 
	String userAgent, String productid, String receipt, String chcksum) {
		// Kind 0 makes parse build a ServerResponse, which needs servertime and resultstatus in
		// the reply.
		this(context, url, fname, 0);
		this.kind = 0;
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		this.cacheable = false;
		this.decrypted = true;
		this.keyed = true;
		this.useParams = true;
		params = new HashMap<>();
		params.put("pkg", context.getPackageName());
		params.put("appver", AppVersionUtil.getVersionName(context));
		params.put("buildno", String.valueOf(0));
		params.put("devid", SecurityPrefs.getUniqueKey(context));
		// Unlike the other requests, this one calls getDeviceModel with true.
		params.put("devmodel",  IntentUtil.getDeviceModel(true));
		params.put("devtime", String.valueOf(System.currentTimeMillis()));
		params.put("timezone", TimeZone.getDefault().getDisplayName());
		params.put("locale", Locale.getDefault().toString());
		params.put("osver", android.os.Build.VERSION.RELEASE);
		params.put("devtype", "3");
		params.put("reqtoken", String.valueOf(System.currentTimeMillis()));
		params.put("productid", productid);
		// The receipt is Base64-encoded with NO_WRAP so the value has no line breaks; getBytes
		// uses the platform default charset.
		params.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
		params.put("signature", chcksum);
		Set<String> keys = params.keySet();
		for(int i = 0; i < keys.size(); i++)
		{
			String[] keysArr = keys.toArray(new String[]{});
			String key = keysArr[i];
			String value = params.get(key);
		}    
    }

    /**
     * Ad configuration request: it calls super directly, so none of the common device block is
     * sent, and kind 1 makes parse build an InterstitialAdConfig.
     */
    public ApiRequest(Context context, String url, String fname, String cipherKey, String cipherIv, String userAgent, 
			String categoryCode, String mediaCode, String dt, String pkg, int age, int sex, int area, int job, boolean timeSet, long timestamp) {
		super(context, url, fname);
		this.kind = 1;
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		this.cacheable = false;
		// The response is not decrypted, and keyed is not set here.
		this.decrypted = false;
		this.useParams = true;
		params = new HashMap<>();
		// Any package name containing "_amazon" sends dty 12 and every other sends 3; a null pkg
		// throws here.
		if (pkg.contains("_amazon")) params.put("dty", "12");
		else params.put("dty", "3");
		// The package sent here comes from the pkg argument, not from the context.
		params.put("package", pkg);
		params.put("app_version", AppVersionUtil.getVersionName(context));
		params.put("com", IntentUtil.getDeviceModel(false));
		params.put("md", mediaCode);
		params.put("cid", categoryCode);
		params.put("dt", dt);
		params.put("age", String.valueOf(age));
		params.put("sex", String.valueOf(sex));
		params.put("adr", String.valueOf(area));
		params.put("job", String.valueOf(job));
		// zipcode is always sent as 0.
		params.put("zipcode", String.valueOf(0));
		params.put("uid", SecurityPrefs.getUniqueKey(context));
		// device_time is sent only when timeSet is true; otherwise timestamp is ignored.
		if (timeSet) params.put("device_time", String.valueOf(timestamp));
	}
	
	/**
	 * To send the download timing and content details
	 * 
	 */
	public ApiRequest(Context context, String url, String fname, String cipherKey, String cipherIv, String userAgent, 
			String dltiming, String mediacd, String contentdate, String contentver, String contentid) {
		// Kind 4 makes parse read a DownloadLogResponse.
		this(context, url, fname, 4);
		this.kind = 4;
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		this.cacheable = false;
		// The same flags and common device block as the other keyed requests come before the
		// download details below.
		this.decrypted = true;
		this.keyed = true;
		this.useParams = true;
		params = new HashMap<String, String>();
		params.put("pkg", context.getPackageName());
		params.put("appver", AppVersionUtil.getVersionName(context));
		params.put("buildno", String.valueOf(0));
		params.put("devid", SecurityPrefs.getUniqueKey(context));
		params.put("devmodel",  IntentUtil.getDeviceModel(false));
		TimeStamps.putTimestamp(params, "devtime");
		params.put("timezone", TimeZone.getDefault().getDisplayName());
		params.put("locale", Locale.getDefault().toString());
		params.put("osver", android.os.Build.VERSION.RELEASE);
		params.put("devtype", "3");
		TimeStamps.putTimestamp(params, "reqtoken");
		// The download details are passed through unchanged as strings.
		params.put("dltiming", dltiming);
		params.put("mediacd", mediacd);
		params.put("contentdate", contentdate);
		params.put("contentver", contentver);
		params.put("contentid", contentid);
	}	
	
	/**
	 * To get the content list
	 */
	public ApiRequest(Context context, String url, String fname, String cipherKey, String cipherIv, String userAgent, String mediaCode, boolean adminflg) {
		// Kind 3 makes parse build a ContentListResponse.
		this(context, url, fname, 3);
		this.kind = 3;
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		this.cacheable = false;
		this.decrypted = true;
		this.keyed = true;
		this.useParams = true;
		params = new HashMap<String, String>();
		params.put("pkg", context.getPackageName());
		params.put("appver", AppVersionUtil.getVersionName(context));
		params.put("buildno", String.valueOf(0));
		params.put("devid", SecurityPrefs.getUniqueKey(context));
		params.put("devmodel",  IntentUtil.getDeviceModel(false));
		TimeStamps.putTimestamp(params, "devtime");
		params.put("timezone", TimeZone.getDefault().getDisplayName());
		params.put("locale", Locale.getDefault().toString());
		params.put("osver", android.os.Build.VERSION.RELEASE);
		params.put("devtype", "3");
		TimeStamps.putTimestamp(params, "reqtoken");
		params.put("mediacd", mediaCode);
		// operatorflg and adminflg are added together as 1, or both left out when adminflg is
		// false.
		if (adminflg) {
			params.put("operatorflg", "1");
			params.put("adminflg", "1");
		}
	}
    
}
