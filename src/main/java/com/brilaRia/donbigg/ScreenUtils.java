package com.brilaRia.donbigg;

import android.content.Context;

/**
 * Screen measurements for the layout managers.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A large screen (smallest width 600dp or more) may show a grid beside other panes, so its
     * columns are adjusted to the screen's.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
