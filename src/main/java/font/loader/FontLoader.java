/*
 * Fetches a font family from a font provider and turns the provider's status codes into one font
 * request result code. It then builds a Typeface from the returned font files and keeps successful
 * typefaces in a small cache. loadFont runs synchronously on the caller's thread and returns a
 * FontResult that holds either a typeface or a failure code. The executor, lock, pending-request
 * map and cache are class-wide state, created once in the static initializer.
 */
package font.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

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
        // The background priority is applied by each thread as it starts.
        PriorityThreadFactory threadFactory = new PriorityThreadFactory("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND);
        // Core size 0, at most one thread and an unbounded queue: tasks run one at a time in
        // submission order on a single worker, which is created on demand and ends after 10
        // seconds idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS,  new LinkedBlockingDeque(), threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        lock = new Object();
        pendingRequests = new SimpleArrayMap<>();
        // Holds at most 16 typefaces; each entry counts as size one by default, so putting a 17th
        // evicts the least recently used.
        cache = new LruCache<>(16);
    }

    public static final Object lock;

    public static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests;


    /**
     * A cached typeface for fontId is returned without contacting the provider; otherwise the call
     * blocks while fetchFonts queries the provider.
     */
    public static FontResult loadFont(String fontId, Context context, FontRequest request, int style) {
            Typeface cachedTypeface = cache.get(fontId);
            if (cachedTypeface != null) {
                return new FontResult(cachedTypeface);
            }

            FontsContractCompat.FontFamilyResult result;
            try {
                // No cancellation signal is passed, so the fetch cannot be cancelled once started.
                result = FontsContractCompat.fetchFonts(context, null, request);
            } catch (PackageManager.NameNotFoundException e) {
                return new FontResult(FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
            }


            int resultCode;
            switch (result.getStatusCode()) {
                case FontsContractCompat.FontFamilyResult.STATUS_OK:
                    final FontsContractCompat.FontInfo[] fonts = result.getFonts();
                    // A successful fetch with no fonts is reported as FONT_NOT_FOUND.
                    if ((fonts == null) || (fonts.length == 0)) {
                        resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                    } else {
                        resultCode = FontsContractCompat.FontRequestCallback.RESULT_OK;
                        // For example, per-font statuses 0, 3, 0 give result code 3, statuses 0,
                        // -1 give FONT_LOAD_ERROR, and all zeros keep RESULT_OK.
                        for (final FontsContractCompat.FontInfo font : result.getFonts()) {
                            final int fontResultStatus = font.getResultCode();
                            // The first font with a nonzero status decides: negative statuses
                            // become FONT_LOAD_ERROR, and positive ones pass through.
                            if (fontResultStatus != FontsContractCompat.Columns.RESULT_CODE_OK) {
                                if (fontResultStatus < 0) {
                                    resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                                } else {
                                    resultCode = fontResultStatus;
                                }
                                break;
                            }
                        }
                    }
                    break;
                case FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES:
                    resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
                    break;
                // Any other family status, such as unexpected data from the provider, is reported
                // as FONT_LOAD_ERROR.
                default:
                    resultCode = FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                    break;
            }

            if (resultCode != FontsContractCompat.FontRequestCallback.RESULT_OK) {
                return new FontResult(resultCode);
            }

            final FontsContractCompat.FontInfo[] fonts = result.getFonts();

            // Only a non-null typeface is cached, so failures are not remembered and the next call
            // for the same fontId fetches again.
            Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, style);
            if (typeface != null) {
                cache.put(fontId, typeface);
                return new FontResult(typeface);
            }
            return new FontResult(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }

        /**
         * As loadFont builds it, it holds either a non-null typeface with RESULT_OK or a null
         * typeface with a failure code.
         */
        public static final class FontResult {
            public final Typeface typeface;
            public final int resultCode;

            @SuppressLint("WrongConstant")
            public FontResult(Typeface typeface) {
                this.typeface = typeface;
                resultCode = FontsContractCompat.FontRequestCallback.RESULT_OK;
            }

            public FontResult(int resultCode) {
                typeface = null;
                this.resultCode = resultCode;
            }
        }

}
