package font.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FontLoader {

    public static final ExecutorService executor;
    public static final LruCache<String, Typeface> cache;

    static {
        // Priority 10 matches Process.THREAD_PRIORITY_BACKGROUND and is applied by each thread as
        // it starts.
        PriorityThreadFactory threadFactory = new PriorityThreadFactory("fonts-androidx", 10);
        // At most one worker runs tasks in order. With zero core threads it exits after ten idle
        // seconds, and the unbounded deque never rejects tasks.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS,  new LinkedBlockingDeque(), threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        lock = new Object();
        pendingRequests = new SimpleArrayMap<>();
        cache = new LruCache<>(16);
    }

    public static final Object lock;

    public static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests;


    public static FontResult loadFont(String fontId, Context context, FontRequest request, int style) {
            // The cache is keyed by fontId alone, so a hit ignores style and skips fetching.
            Typeface cachedTypeface = cache.get(fontId);
            if (cachedTypeface != null) {
                return new FontResult(cachedTypeface);
            }

            FontsContractCompat.FontFamilyResult result;
            try {
                result = FontsContractCompat.fetchFonts(context, null, request);
            } catch (PackageManager.NameNotFoundException e) {
                // -1 reports that the font provider package was not found.
                return new FontResult(-1);
            }


            int resultCode;
            switch (result.getStatusCode()) {
                case 0:
                    final FontsContractCompat.FontInfo[] fonts = result.getFonts();
                    // A successful fetch with no fonts is reported as 1.
                    if ((fonts == null) || (fonts.length == 0)) {
                        resultCode = 1;
                    } else {
                        resultCode = 0;
                        for (final FontsContractCompat.FontInfo font : result.getFonts()) {
                            final int fontResultStatus = font.getResultCode();
                            // The first font with a nonzero status decides: negative statuses
                            // become -3, and positive ones pass through.
                            if (fontResultStatus != 0) {
                                if (fontResultStatus < 0) {
                                    resultCode = -3;
                                } else {
                                    resultCode = fontResultStatus;
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    // Fetch status 1 maps to -2, and any other status maps to -3.
                    resultCode = -2;
                    break;
                default:
                    resultCode = -3;
                    break;
            }

            if (resultCode != 0) {
                return new FontResult(resultCode);
            }

            final FontsContractCompat.FontInfo[] fonts = result.getFonts();

            Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, style);
            if (typeface != null) {
                // Only successful typefaces are cached, so failures are fetched again on the next
                // call.
                cache.put(fontId, typeface);
                return new FontResult(typeface);
            }
            return new FontResult(-3);
        }

        /**
         * resultCode 0 means success with a typeface; any other value carries a null typeface.
         */
        public static final class FontResult {
            public final Typeface typeface;
            public final int resultCode;

            @SuppressLint("WrongConstant")
            public FontResult(Typeface typeface) {
                this.typeface = typeface;
                resultCode = 0;
            }

            public FontResult(int resultCode) {
                typeface = null;
                this.resultCode = resultCode;
            }
        }

}
