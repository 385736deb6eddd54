/*
 * Builds the settings form at runtime. onCreate adds a label and an EditText for the gateway id,
 * the run mode and each long key, and a CheckBox for each boolean key. Each control is tagged with
 * its preference key. On save, saveSettings finds the controls again by those tags and writes
 * their values with the typed put methods, and then the screen closes.
 */
package com.cyvitix.tag_sync.ui.activities;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import prefs.AppPrefs;
import ui.AppIds;
import ui.AppLayouts;

/**
 * Shows the settings GatewayService reads when it starts (gateway id, run mode, windows and
 * intervals, flags), one row per key, and saves them through AppPrefs.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Each key becomes a numeric field that is read and saved as a long. The array order is the
     * row order.
     */
    private static final String[] LONG_KEYS = {
            AppPrefs.KEY_WINDOW_START, AppPrefs.KEY_WINDOW_END, AppPrefs.KEY_UPLOAD_INTERVAL,
            AppPrefs.KEY_SCAN_INTERVAL, AppPrefs.KEY_SYNC_INTERVAL, AppPrefs.KEY_POLL_INTERVAL,
            AppPrefs.KEY_STOP_SERVICES_INTERVAL, AppPrefs.KEY_RESTART_INTERVAL,
            AppPrefs.KEY_DUPLICATE_WINDOW, AppPrefs.KEY_MAX_IDLE};

    /**
     * Shown as checkboxes, and unlike the text fields they are always saved.
     */
    private static final String[] BOOLEAN_KEYS = {
            AppPrefs.KEY_TEST_MODE, AppPrefs.KEY_SMS_ENABLED, AppPrefs.KEY_SCAN_ENABLED,
            AppPrefs.KEY_RAW_DATA, AppPrefs.KEY_PARSE_RECORDS};

    private LinearLayout settingsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.SETTINGS);
        settingsList = findViewById(AppIds.SETTINGS_LIST);

        // Created before the static getters read the stored values; the instance itself is not
        // kept.
        new AppPrefs(this);
        addField(AppPrefs.KEY_GATEWAY_ID, AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID), InputType.TYPE_CLASS_TEXT);
        addField(AppPrefs.KEY_RUN_MODE, String.valueOf(AppPrefs.getInt(AppPrefs.KEY_RUN_MODE)), InputType.TYPE_CLASS_NUMBER);
        for (String key : LONG_KEYS) {
            addField(key, String.valueOf(AppPrefs.getLong(key)), InputType.TYPE_CLASS_NUMBER);
        }
        for (String key : BOOLEAN_KEYS) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(key);
            // The tag is the preference key, which saveSettings uses to find the box again.
            checkBox.setTag(key);
            checkBox.setChecked(AppPrefs.getBoolean(key));
            settingsList.addView(checkBox);
        }

        Button saveButton = findViewById(AppIds.SAVE_BUTTON);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no validation step: a parse error in saveSettings throws before finish
                // is reached.
                saveSettings();
                finish();
            }
        });
    }

    private void addField(String key, String value, int inputType) {
        TextView label = new TextView(this);
        label.setText(key);
        settingsList.addView(label);
        EditText field = new EditText(this);
        // fieldText finds the field by this tag. With duplicate keys the first matching view would
        // be returned.
        field.setTag(key);
        field.setInputType(inputType);
        field.setText(value);
        settingsList.addView(field);
    }

    private String fieldText(String key) {
        // Only keys that went through addField work here; a boolean key would fail the EditText
        // cast.
        return ((EditText) settingsList.findViewWithTag(key)).getText().toString();
    }

    /** An emptied field keeps the stored value. */
    private void saveSettings() {
        AppPrefs prefs = new AppPrefs(this);
        if (!TextUtils.isEmpty(fieldText(AppPrefs.KEY_GATEWAY_ID))) {
            prefs.putString(AppPrefs.KEY_GATEWAY_ID, fieldText(AppPrefs.KEY_GATEWAY_ID));
        }
        if (!TextUtils.isEmpty(fieldText(AppPrefs.KEY_RUN_MODE))) {
            // A value too large for the type, such as 3000000000 for the run mode, makes the parse
            // throw. The settings written before it stay saved, and the rest are not written.
            prefs.putInt(AppPrefs.KEY_RUN_MODE, Integer.parseInt(fieldText(AppPrefs.KEY_RUN_MODE)));
        }
        for (String key : LONG_KEYS) {
            if (!TextUtils.isEmpty(fieldText(key))) {
                prefs.putLong(key, Long.parseLong(fieldText(key)));
            }
        }
        for (String key : BOOLEAN_KEYS) {
            prefs.putBoolean(key, ((CheckBox) settingsList.findViewWithTag(key)).isChecked());
        }
    }
}
