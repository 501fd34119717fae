/*
 * Signature value hashed from the 25 bytes given to its constructor; equality checks another
 * object's hash, then unwraps that object's bytes and compares them with this object's full
 * getBytes result.
 */
package app.signing;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzy;
import com.google.android.gms.common.internal.zzz;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class SignatureBytes extends zzy {
    public final int hash;

    public abstract byte[] getBytes();

    public SignatureBytes(byte[] bytes) {
        // Lengths other than 25 are rejected before hashing.
        Preconditions.checkArgument(bytes.length == 25);
        this.hash = Arrays.hashCode(bytes);
    }

    public static byte[] toIsoBytes(String str) {
        try {
            // ISO-8859-1 is one byte per character and required on every Java platform, so the
            // failure is treated as impossible.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        byte[] otherBytes;
        if (obj != null && (obj instanceof zzz)) {
            // A RemoteException while querying the other object counts as unequal.
            try {
                zzz other = (zzz) obj;
                // Differing hashes reject without fetching bytes; equal hashes still need the full
                // comparison below.
                if (other.zzc() != hashCode()) {
                    return false;
                }
                IObjectWrapper wrapper = other.zzd();
                if (wrapper == null) {
                    return false;
                }
                otherBytes = (byte[]) ObjectWrapper.unwrap(wrapper);
                return Arrays.equals(getBytes(), otherBytes);
            } catch (RemoteException e) {
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final int zzc() {
        return hashCode();
    }

    @Override
    public final IObjectWrapper zzd() {
        return ObjectWrapper.wrap(getBytes());
    }
}
