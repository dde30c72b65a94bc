/*
 * Checks the track grid of one generated player screen and the settings screen that controls it.
 * With adaptive columns on, the grid's span count follows the screen width against the reference
 * grid width and holds when the view is attached again; turned off, a newly launched screen keeps
 * one column. The settings test checks that the first preference row shows the full title and that
 * clicking it flips the stored preference.
 */
package com.elrizo.TigerShroffSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The players' grid: its column count against the reference width, and the setting that turns
 * that off.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Host host = new Host();

    /**
     * Launches a new screen each time, so its layout manager reads the current preference.
     */
    private int playerSpanCount() {
        RecyclerView tracks = host.launch(Audioplayer_1582973311_bfd337c64c.class).get().findViewById(R.id.tracks);
        return ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h900dp-mdpi")
    public void wideGridTakesSpanCountNearestReferenceUnlessTurnedOff() {
        // 320 px a column at 1 px a dp: 1600 px make 5 columns.
        RecyclerView tracks = host.launch(Audioplayer_1582973311_bfd337c64c.class).get().findViewById(R.id.tracks);
        assertEquals(5, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        // Attached again, the grid counts from the given column again and keeps 5.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals(5, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        // commit() writes at once, so the next launch sees the setting off.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("adaptive_columns", false).commit();
        // With adaptive columns off, the grid keeps the single column it is given.
        assertEquals(1, playerSpanCount());
    }

    @Test
    public void settingsShowWrappedTitleAndToggleAdaptiveColumns() {
        SettingsActivity settings = host.launch(SettingsActivity.class).get();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first row is the adaptive columns preference.
        View row = fragment.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns_title), title.getText().toString());
        // Integer.MAX_VALUE lines means a long title wraps instead of being cut.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        assertTrue(ScreenUtils.useAdaptiveColumns(host.app));
        // The click toggles the switch and stores the new value in the default preferences.
        row.performClick();
        assertFalse(ScreenUtils.useAdaptiveColumns(host.app));
    }
}
