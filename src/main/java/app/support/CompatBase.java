package app.support;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Base of the app's compat helpers.
 */
public class CompatBase {

    /**
     * Converts dp to pixels with the system display metrics.
     */
    public static float convertDimension(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
