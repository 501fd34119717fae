/*
 * Wraps a string-keyed GservicesValue built with a Boolean, Integer or String. The field type
 * records which constructor ran, so zza knows which cast to apply.
 */
package app.config;

import com.google.android.gms.common.config.GservicesValue;
import com.google.android.gms.common.internal.Preconditions;

public final class BooleanIntegerStringValue extends GservicesValue {

    /**
     * Holds 0 for Boolean, 1 for Integer and 2 for String.
     */
    public final int type;

    public BooleanIntegerStringValue(String s, Boolean bool) {
        super(s, bool);
        type = 0;
    }

    public BooleanIntegerStringValue(String s, Integer integer) {
        super(s, integer);
        type = 1;
    }

    public BooleanIntegerStringValue(String s, String s1) {
        super(s, s1);
        type = 2;
    }

    @Override
    public final Object zza(String s) {
        // Casts zzb to the boxed type matching the constructor used; any type other than 0 or 1
        // takes the String branch.
        switch (type) {
            case 0:
                Preconditions.checkNotNull(null);
                Boolean boolean1 = (Boolean) zzb;
                throw null;
            case 1:
                Preconditions.checkNotNull(null);
                Integer integer1 = (Integer) zzb;
                throw null;
            default:
                Preconditions.checkNotNull(null);
                String s1 = (String) zzb;
                throw null;
        }
    }

}
