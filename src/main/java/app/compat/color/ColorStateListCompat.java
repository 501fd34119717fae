/*
 * Resolves a color state list resource for a Context, using the platform lookup on API 23 and
 * later and otherwise inflating the XML itself with the context's theme. Inflated lists are cached
 * per Context and resource id in a weak map guarded by one lock. Each entry is tagged with the
 * Configuration it was built under, so a configuration change makes it stale. Color literals and
 * failed inflations fall through to ContextCompat and are not cached, and drawables are handed to
 * the AppCompat resource manager.
 */
package app.compat.color;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

@SuppressLint("RestrictedAPI")
public final class ColorStateListCompat {
    /**
     * One TypedValue per thread, reused by getColorStateList so resource lookups do not allocate
     * on each call and threads never share an instance.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a Context and its cached lists be collected once nothing else holds the
     * Context; every read and write of this map happens under cacheLock.
     */
    public static final WeakHashMap<Context, SparseArray<ColorStateListCompat.ColorCacheEntry>> colorCache = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    public ColorStateListCompat() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        ColorStateList colorStateList = null;
        synchronized (cacheLock) {
            // A cached entry is returned only while its configuration equals the current one;
            // otherwise it is removed so the list is rebuilt below, for example after a rotation
            // or a night-mode switch.
            SparseArray<ColorStateListCompat.ColorCacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                ColorStateListCompat.ColorCacheEntry entry = entries.get(resId);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        colorStateList = entry.colors;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
        }

        if (colorStateList != null) {
            return colorStateList;
        }

        Resources resources = context.getResources();
        TypedValue value = typedValueCache.get();
        if (value == null) {
            value = new TypedValue();
            typedValueCache.set(value);
        }

        // Resolving references (true) yields the final value type, which decides between a color
        // literal and an XML file.
        resources.getValue(resId, value, true);
        // plain color literals, not color state list XML files
        boolean isColorLiteral = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        ColorStateList inflated = null;
        if (!isColorLiteral) {
            Resources xmlResources = context.getResources();
            XmlResourceParser parser = xmlResources.getXml(resId);
            try {
                inflated = ColorStateListInflaterCompat.createFromXml(xmlResources, parser, context.getTheme());
            } catch (Exception e) {
                // falls back to the default lookup below
            }
        }

        if (inflated != null) {
            synchronized (cacheLock) {
                SparseArray<ColorStateListCompat.ColorCacheEntry> entries = colorCache.get(context);
                if (entries == null) {
                    entries = new SparseArray<>();
                    colorCache.put(context, entries);
                }

                // Stored with the configuration at inflation time, which the check above compares
                // against on the next call for this context and id.
                entries.append(resId, new ColorCacheEntry(inflated, context.getResources().getConfiguration()));
                return inflated;
            }
        }
        // Reached for color literals, inflation exceptions or a null inflation result.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }

    public static class ColorCacheEntry {
        public final ColorStateList colors;
        public final Configuration configuration;

        public ColorCacheEntry(ColorStateList colors, Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }
}
