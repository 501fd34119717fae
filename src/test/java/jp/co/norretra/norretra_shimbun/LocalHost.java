package jp.co.norretra.norretra_shimbun;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.firebase.FirebaseApp;

import app.device.HttpClientHolder;
import localserver.LocalContentServer;
import okhttp3.HttpUrl;
import okhttp3.Request;
import org.robolectric.Shadows;
import playstore.PlayBillingService;

/**
 * What the start and the tests put around the app: the local content server, the app's HTTP client
 * pointed at it (the app's own URLs stay as written), the Play billing stand-in, and Firebase
 * started as the library's init provider does on a device.
 */
public final class LocalHost {

	public static LocalContentServer start(Application app) throws IOException {
		LocalContentServer server = LocalContentServer.start();
		final int port = server.port();
		HttpClientHolder.INSTANCE = new HttpClientHolder();
		HttpClientHolder.INSTANCE.client = HttpClientHolder.INSTANCE.client.newBuilder().addInterceptor(chain -> {
			Request request = chain.request();
			HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
			return chain.proceed(request.newBuilder().url(url).build());
		}).build();
		PlayBillingService.install(app);
		// A phone without a SIM card reports an empty operator name.
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
		// Robolectric creates no content providers, so FirebaseInitProvider's work is done here.
		FirebaseApp.clearInstancesForTest();
		FirebaseApp.initializeApp(app);
		return server;
	}

	/** Runs the main looper (its clock with real time) until the condition holds; fails after 30 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}
}
