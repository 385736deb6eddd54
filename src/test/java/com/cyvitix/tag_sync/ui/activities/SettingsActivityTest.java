/*
 * Checks that SettingsActivity shows stored values, falls back to defaults, and writes edited text
 * and check boxes back through AppPrefs, finding each field by its preference key used as the view
 * tag.
 */
package com.cyvitix.tag_sync.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import prefs.AppPrefs;
import ui.AppIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsStoredSettingsAndSavesEditsThroughAppPrefs() {
        // Stored before the screen is built, so its field shows 99.
        new AppPrefs(RuntimeEnvironment.getApplication()).putLong(AppPrefs.KEY_MAX_IDLE, 99L);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View list = activity.findViewById(AppIds.SETTINGS_LIST);
        assertEquals("99", ((EditText) list.findViewWithTag(AppPrefs.KEY_MAX_IDLE)).getText().toString());
        // Scan interval has no stored value, so the field shows the 3600 it falls back to.
        assertEquals("3600", ((EditText) list.findViewWithTag(AppPrefs.KEY_SCAN_INTERVAL)).getText().toString());

        ((EditText) list.findViewWithTag(AppPrefs.KEY_GATEWAY_ID)).setText("gw-9");
        ((EditText) list.findViewWithTag(AppPrefs.KEY_RUN_MODE)).setText("1");
        ((EditText) list.findViewWithTag(AppPrefs.KEY_SCAN_INTERVAL)).setText("600");
        ((CheckBox) list.findViewWithTag(AppPrefs.KEY_RAW_DATA)).setChecked(true);
        ((CheckBox) list.findViewWithTag(AppPrefs.KEY_SCAN_ENABLED)).setChecked(false);
        // Save converts each field to its key's type: run mode text "1" becomes int 1, and scan
        // interval "600" becomes long 600.
        activity.findViewById(AppIds.SAVE_BUTTON).performClick();

        assertEquals("gw-9", AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID));
        assertEquals(1, AppPrefs.getInt(AppPrefs.KEY_RUN_MODE));
        assertEquals(600L, (long) AppPrefs.getLong(AppPrefs.KEY_SCAN_INTERVAL));
        // An untouched field is saved unchanged.
        assertEquals(99L, (long) AppPrefs.getLong(AppPrefs.KEY_MAX_IDLE));
        assertTrue(AppPrefs.getBoolean(AppPrefs.KEY_RAW_DATA));
        assertEquals(false, AppPrefs.getBoolean(AppPrefs.KEY_SCAN_ENABLED));
        // Saving also closes the screen.
        assertTrue(activity.isFinishing());
    }
}
