package com.elrizo.TigerShroffSongs;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings and sizes ColumnGridLayoutManager picks its column count from.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The "adaptive_columns" preference of the settings screen; on until it is turned off.
     */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /**
     * R.dimen.reference_grid_width in pixels: the grid width that the given column count suits.
     */
    static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
