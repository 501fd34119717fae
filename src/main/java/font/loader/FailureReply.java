package font.loader;

import androidx.core.provider.FontsContractCompat;

public class FailureReply implements Runnable {
    public final FontsContractCompat.FontRequestCallback callback;
    public final int result;

    /** loader is the androidx.core CallbackWithHandler (package-private there) that posts this reply. */
    public FailureReply(Object loader, FontsContractCompat.FontRequestCallback callback, int result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // A TypefaceCompat.ResourcesCallbackAdapter hands the failure on to its font callback.
        callback.onTypefaceRequestFailed(result);
    }
}
