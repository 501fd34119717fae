/*
 * Configures one request class for four reply kinds, chosen by type, which parse() maps to
 * ResultResponse (0), StatusResponse (1), EditionDetail (2) and NoticeResponse (any other value,
 * such as 3). The agreement/log and profile constructors build the same encrypted, parameterized,
 * non-cached request with the device fields plus their own. The six-argument constructor makes a
 * cached edition request whose decoding follows the URL's extension. The four-argument constructor
 * only sets the type and leaves every flag false.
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

public class TypedRequest extends BaseRequest {
	
	public int type;

	public TypedRequest(Context context, String url, String filePath, String cipherKey, String cipherIv, String userAgent, String version, int uploadType) {
		// "-1" means no authtype parameter is sent.
		this(context, url, filePath, cipherKey, cipherIv, userAgent, version, "-1", uploadType);
	}

	public TypedRequest(Context context, String url, String filePath, String cipherKey, String cipherIv, String userAgent, String version, String addParam, int uploadType) {
		super(context, url, filePath);
		
		type = 0;
		// Any uploadType other than 3 gives type 0; for example, 3 sends version as sendlog and
		// parses a NoticeResponse, while 1 sends it as agreedver and parses a ResultResponse.
		if(uploadType == 3) {
			// ログを使う
			type = 3;
		}
		
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		cacheable = false;
		decrypted = true;
		keyed = true;
		useParams = true;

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
		if(type != 3) {
			params.put("agreedver", version);
		}else {
			params.put("sendlog", version);
		}
		// addParam must not be null, since equals is called on it.
		if(!addParam.equals("-1")) {
			params.put("authtype", addParam);
		}
	}

	public TypedRequest(Context context, String url, String filePath, String cipherKey, String cipherIv, String userAgent,String birthday,int address,int gender,int occupation,String zipcode,boolean useZipcode) {
		super(context, url, filePath);
		
		type = 1;
		
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		cacheable = false;
		decrypted = true;
		keyed = true;
		useParams = true;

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
		
		params.put("birthday", birthday); 
		params.put("address", String.valueOf(address)); 
		params.put("gender", String.valueOf(gender));
		params.put("occupation", String.valueOf(occupation));
		// zipcode is sent only when useZipcode is true; the other profile values are always sent,
		// with the ints as decimal strings.
		if(useZipcode) {
			params.put("zipcode", zipcode);
		}
	}
	
	public TypedRequest(Context context, String url, String filePath, String cipherKey, String cipherIv, String userAgent) {
		// Chains to the four-argument constructor with type 2, then sets the cache and decoding
		// flags that constructor leaves false.
		this(context, url, filePath, 2);
		
		this.cipherKey = cipherKey;
		this.cipherIv = cipherIv;
		this.userAgent = userAgent;
		cacheable = true;

		// ファイルの拡張子を見る
		String[] s = url.split("\\.");
		String ext = s[s.length-1];
		if(ext.equals("jzd")) {
			decrypted = true;
			zipped = true;
		}else {
			decrypted = false;
			zipped = false;
		}
		useParams = false;
	}
	
	public TypedRequest(Context context, String url, String filePath, int type) {
		super(context, url, filePath);
		
		this.type = type;
	}

	@Override
	public BaseResponse parse(String s) {
		// Each branch returns null when its response constructor throws.
		switch(type) {
		case 0:
			ResultResponse rRes = null;
			try {
				rRes = new ResultResponse(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return rRes;
			
		case 1:
			StatusResponse sRes = null;
			try {
				sRes = new StatusResponse(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return sRes;
			
		case 2:
			EditionDetail eRes = null;
			try {
				eRes = new EditionDetail(s, cipherKey, cipherIv);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return eRes;
			
		default:
			NoticeResponse nRes = null;
			try {
				nRes = new NoticeResponse(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return nRes;
		}
	}

}
