package app.device;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds one OkHttpClient that every HTTP helper here uses, with a 20-second connect timeout and
 * 15-second read and write timeouts.
 */
public class HttpClientHolder {
	
	/**
	 * Created when the class loads, so all callers share one client and its connection pool.
	 */
	public static HttpClientHolder INSTANCE = new HttpClientHolder();
	
	public OkHttpClient client;
	
	public HttpClientHolder() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(20, TimeUnit.SECONDS);
		builder.readTimeout(15, TimeUnit.SECONDS);
		builder.writeTimeout(15, TimeUnit.SECONDS);
		client = builder.build();
	}
}
