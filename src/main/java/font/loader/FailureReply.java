package font.loader;

import graphics.TypefaceFactory;
import res.TypefaceCallback;

public class FailureReply implements Runnable {
    public final CallbackHolder callback;

    public FailureReply(CallbackDispatcher loader, CallbackHolder callback, int result) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // callback must be a TypefaceFactory.CallbackAdapter; any other holder throws
        // ClassCastException here.
        TypefaceCallback fontCallback = ((TypefaceFactory.CallbackAdapter) callback).fontCallback;
    }
}
