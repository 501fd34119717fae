/*
 * Wraps a string-keyed GservicesValue built with a Long or a Float. The field type records which
 * constructor ran, so zza knows which cast to apply.
 */
package app.config;

import com.google.android.gms.common.config.GservicesValue;
import com.google.android.gms.common.internal.Preconditions;

public final class LongFloatValue extends GservicesValue {

	public final int type;
	
    public LongFloatValue(String s, Long long1) {
        super(s, long1);
        type = 0;
    }

    public LongFloatValue(String s, Float float1) {
        super(s, float1);
        type = 1;
    }
    
    @Override
    public final Object zza(String s) {
        // A type of 0 casts zzb to Long; any other value takes the Float branch.
        switch (type) {
            case 0:
                Preconditions.checkNotNull(null);
                Long long1 = (Long) zzb;
                throw null;
            default:
                Preconditions.checkNotNull(null);
                Float float1 = (Float) zzb;
                throw null;
        }
    }

}
