/*
 * Reads the display size from the context's resources.
 */
package dalrotra.com.contactsmap.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * The screen's width and height in pixels.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both values are in physical pixels, not density-independent units.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
