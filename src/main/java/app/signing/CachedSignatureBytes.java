/*
 * Supplies signature bytes lazily: subclasses compute them and the result is held weakly, so it
 * can be reclaimed and recomputed later.
 */
package app.signing;

import java.lang.ref.WeakReference;

public abstract class CachedSignatureBytes extends SignatureBytes {
    public static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);
    public WeakReference<byte[]> cachedBytes = EMPTY_REF;

    public abstract byte[] computeBytes();

    public CachedSignatureBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    public final byte[] getBytes() {
        // Locking on this serializes the check, computation and store, so only one caller at a
        // time reads or replaces the cache.
        synchronized (this) {
            byte[] bytes = this.cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                this.cachedBytes = new WeakReference<>(bytes);
            }
            return bytes;
        }
    }
}
