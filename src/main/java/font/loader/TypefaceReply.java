package font.loader;

import android.graphics.Typeface;

import graphics.TypefaceFactory;
import res.TypefaceCallback;

/**
 * Delivers a loaded typeface to the callback held in a TypefaceFactory.CallbackAdapter.
 */
public class TypefaceReply implements Runnable {
    public final CallbackHolder callback;
    public final Typeface typeface;

    public TypefaceReply(CallbackDispatcher loader, CallbackHolder callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        CallbackHolder callback = this.callback;
        Typeface typeface = this.typeface;
        // callback must be a CallbackAdapter, else ClassCastException; a null fontCallback means
        // nothing is delivered.
        TypefaceCallback result = ((TypefaceFactory.CallbackAdapter) callback).fontCallback;
        if (result != null) {
            result.deliverTypeface(typeface);
        }
    }
}
