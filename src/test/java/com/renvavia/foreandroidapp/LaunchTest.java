/*
 * Checks which screen MainActivity leads to at start, decided only by the default preferences.
 * With nothing stored, it must start step 1 of the setup wizard and finish itself. Once
 * pref_run_setup is false, it must stay open and load the stored remote access URL into its
 * WebView.
 */
package com.renvavia.foreandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;


import com.renvavia.foreandroidapp.setup.SetupWizardStep1Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshPreferencesOpenTheSetupWizard() {
        // Only create() runs here, so both the start of the wizard and the finish must happen
        // during onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupWizardStep1Activity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedSetupOpensTheMainScreenWithTheStoredUrl() {
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_run_setup", false).putString("pref_remote_access_url", "fore.example").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals("https://fore.example", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
