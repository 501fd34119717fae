/*
 * Builds an encrypted, parameterized media list request that always downloads rather than reading
 * the cache first, and parses the decrypted reply into a MediaListResponse. The constructor fills
 * the device and app parameters sent with the request, plus two flags encoded as "1" or "0".
 */
package app.api;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.device.AppVersionUtil;
import app.device.IntentUtil;
import app.device.SecurityPrefs;
import net.rentarex.TimeStamps;

public class MediaListRequest extends BaseRequest {
	
	public String thumbnailDir;
	public String baseDir;

	public MediaListRequest(Context context, String url, String filePath, String cipherKey, String cipherIv, String userAgent, String thumbnailDir, String basePath, boolean isSubscriber, boolean isAdmin) {
		super(context, url, filePath);
		
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		cacheable = false;
		decrypted = true;
		keyed = true;
		useParams = true;
		
		this.thumbnailDir = thumbnailDir;
		baseDir = basePath;
		
		params = new HashMap<String, String>();
		params.put("pkg", context.getPackageName());
		params.put("appver", AppVersionUtil.getVersionName(context) );
		params.put("buildno", "0");
		params.put("devid", SecurityPrefs.getUniqueKey(context));
		params.put("devmodel", IntentUtil.getDeviceModel(false) );
		TimeStamps.putTimestamp(params, "devtime");
		params.put("timezone", TimeZone.getDefault().getDisplayName() );
		params.put("locale", Locale.getDefault().toString() );
		params.put("osver", Build.VERSION.RELEASE);
		params.put("devtype", "3");
		TimeStamps.putTimestamp(params, "reqtoken");
		
		if(isSubscriber) {
			params.put("operatorflg", "1");
		}else {
			params.put("operatorflg", "0");
		}
		if(isAdmin) {
			params.put("adminflg", "1");
		}else {
			params.put("adminflg", "0");
		}
	}

	@Override
	public BaseResponse parse(String s) {
		MediaListResponse res = null;
		try {
			// thumbnailDir becomes the response's baseUrl, the prefix for local image paths, and
			// baseDir becomes the root for local JSON paths.
			res = new MediaListResponse(s, this.thumbnailDir, this.baseDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// null when parsing throws; load() then returns that null without touching the database.
		return res;
	}

}
