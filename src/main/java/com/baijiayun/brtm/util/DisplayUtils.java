/*
 * Converts dp to whole pixels using the screen density, rounding positive values to the nearest
 * pixel: 10 dp at density 1.5 gives 15.5, which is truncated to 15.
 */
package com.baijiayun.brtm.util;

import android.content.Context;

/** Screen unit conversions. */
public class DisplayUtils {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
