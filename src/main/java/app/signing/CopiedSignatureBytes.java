package app.signing;

import java.util.Arrays;

public final class CopiedSignatureBytes extends SignatureBytes {
    public final byte[] bytes;

    public CopiedSignatureBytes(byte[] bytes) {
        // Only the first 25 bytes go into the hash
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    public final byte[] getBytes() {
        return this.bytes;
    }
}
