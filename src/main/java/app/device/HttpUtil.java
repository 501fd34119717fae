/*
 * Builds and sends HTTP POST requests on the shared HttpClientHolder client and maps status codes
 * to exceptions, with helpers for request headers and a connectivity check. Both POST methods
 * close and throw for 404 (FileNotFoundException), 403 (ForbiddenException) and any other
 * unsuccessful code (plain Exception). Any response they return is successful and still open, so
 * the caller must read and close its body.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;

import app.hash.DesCipher;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
	/**
	 * Sends postParams as an application/x-www-form-urlencoded body; FormBody.Builder encodes each
	 * key and value.
	 */
	public static Response postForm(String url, HashMap<String, String> postParams, String userAgent) throws Exception {
		OkHttpClient client = HttpClientHolder.INSTANCE.client;
		
		FormBody.Builder formBodyBuilder = new FormBody.Builder();
		for (Map.Entry<String, String> entry : postParams.entrySet()) {
			formBodyBuilder.add(entry.getKey(), entry.getValue());
		}
		
		RequestBody formBody = formBodyBuilder.build();
        Request request = newRequestBuilder(url, userAgent).post(formBody).build();
        Call call = client.newCall(request);
        Response response = call.execute();
        // Codes are checked from most specific to least, so 404 and 403 get their own exception
        // types before the general failure check.
        if (response.code() == 404) {
        	response.close();
       		throw new FileNotFoundException();
        }
        if (response.code() == 403) {
        	response.close();
        	throw new FileUtil.ForbiddenException();
        }
        if (response.isSuccessful() == false) {
        	response.close();
        	response.code();
        	response.isSuccessful();
        	throw new Exception();
		}
		return response;
	}
	
	/**
	 * Builds a URL-encoded body by hand, encrypts it with DesCipher under the given key and IV,
	 * and posts the bytes as application/octet-stream.
	 */
	public static Response postEncrypted(String url, HashMap<String, String> postParams, String userAgent, String encryptKey, String encryptIv) throws Exception {
		OkHttpClient client = HttpClientHolder.INSTANCE.client;
		
		String strPostBody = "";
		for (Map.Entry<String, String> entry : postParams.entrySet()) {
			// Only values are URL-encoded, keys are used as they are; for example, a = "x y" adds
			// "a=x+y&".
			strPostBody += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
		}
		// Drops the trailing "&"; an empty map leaves an empty string, and substring(0, -1) then
		// throws StringIndexOutOfBoundsException.
		strPostBody = strPostBody.substring(0, strPostBody.length() - 1);
		byte[] encrypted = DesCipher.encrypt(encryptKey, strPostBody, encryptIv);
		MediaType mediaType = MediaType.parse("application/octet-stream;charset=ISO8859-1");
        Request request = newRequestBuilder(url, userAgent).post(RequestBody.create(mediaType, encrypted)).build();
        Call call = client.newCall(request);
        Response response = call.execute();
        if (response.code() == 404) {
        	response.close();
       		throw new FileNotFoundException();
        }
        if (response.code() == 403) {
        	response.close();
        	throw new FileUtil.ForbiddenException();
        }
        if (response.isSuccessful() == false) {
        	response.close();
        	response.code();
        	response.isSuccessful();
        	throw new Exception();
		}
		return response;
	}

	/**
	 * The User-Agent header is "okhttp3/" followed by the given value; for example, "1.2" gives
	 * "okhttp3/1.2".
	 */
	public static Request.Builder newRequestBuilder(String url, String userAgent) {
		Request.Builder builder = new Request.Builder()
				.url(url)
				.header("User-Agent", "okhttp3/" + userAgent);
		return builder;
	}
	
	/**
	 * Returns false when there is no active network, otherwise whether that network reports being
	 * connected.
	 */
	public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().isConnected();
        }
        return false;
    }
}
