/*
 * Settings screen whose whole content is the preference list loaded from the preferences_settings
 * XML resource.
 */
package com.dalvivik.android.doorbl.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dalvivik.android.doorbl.R;

public class SettingsActivity extends SherlockPreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_settings);
    }
}
