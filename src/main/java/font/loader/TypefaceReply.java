package font.loader;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

/**
 * Delivers a loaded typeface to the font request callback.
 */
public class TypefaceReply implements Runnable {
    public final FontsContractCompat.FontRequestCallback callback;
    public final Typeface typeface;

    /** loader is the androidx.core CallbackWithHandler (package-private there) that posts this reply. */
    public TypefaceReply(Object loader, FontsContractCompat.FontRequestCallback callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        // A TypefaceCompat.ResourcesCallbackAdapter hands it on to its font callback, when it has one.
        this.callback.onTypefaceRetrieved(this.typeface);
    }
}
