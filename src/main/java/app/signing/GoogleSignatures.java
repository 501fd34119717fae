/*
 * Reads an array of signature values from a static field of a Play services class by reflection,
 * once at class initialization, and exposes it as a constant.
 */
package app.signing;

import com.google.android.gms.common.internal.zzy;
import com.google.android.gms.common.util.VisibleForTesting;

import java.lang.reflect.Field;

@VisibleForTesting
public final class GoogleSignatures {
    /**
     * Google's two signing certificates, as play-services-basement 18.1.0 keeps them
     * (com.google.android.gms.common.zzm.zza, package-private there, with no public accessor).
     */
    public static final zzy[] signatures = basementSignatures();

    public static zzy[] basementSignatures() {
        try {
            Field field = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            field.setAccessible(true);
            return (zzy[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            // A failure here becomes a class initialization error, so any later use of this class
            // fails too.
            throw new IllegalStateException(e);
        }
    }
}
