package app.signing;

import com.google.android.gms.common.util.VisibleForTesting;

@VisibleForTesting
public final class GoogleSignatures {
    public static final SignatureBytes[] signatures = {LogUtils.firstSignature, LogUtils.secondSignature};
}
