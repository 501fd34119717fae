/*
 * Holds nothing: the constructor accepts a text and two values and discards them.
 */
package app.signing;

import com.google.android.gms.internal.common.zzag;

public final class SignatureInfo {

    public SignatureInfo(String text, zzag first, zzag second) {
    }
}
