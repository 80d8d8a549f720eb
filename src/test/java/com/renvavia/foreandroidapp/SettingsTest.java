/*
 * Checks SettingsActivity's preference summaries, its password dialog, and the way a changed
 * server URL reaches the main screen. setUp installs Play Services, registers a ringtone so that
 * RingtoneManager can give its title, and stores finished-setup values. The tests then change
 * preferences directly through SharedPreferences and expect the open settings screen to follow at
 * once. The password is stored only through Crypto, and its summary shows either asterisks or
 * nothing.
 */
package com.renvavia.foreandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.renvavia.foreandroidapp.crypto.Crypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Any media URI works here, as long as addRingtone registers it before RingtoneManager opens
     * it.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/42");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity settings;

    @Before
    public void setUp() {
        DeviceAccess.install(DeviceAccess.PLAY_SERVICES);
        DeviceAccess.addRingtone(TONE);
        prefs.edit().putBoolean("pref_run_setup", false).putString("pref_remote_access_url", "fore.example")
                .putString("pref_username", "operator").putString("pref_alarm_ringtone", TONE.toString()).commit();
    }

    private CharSequence summary(String key) {
        return settings.findPreference(key).getSummary();
    }

    @Test
    public void summariesFollowTheStoredValuesAndANewUrlReloadsTheMainScreen() {
        // MainActivity is started first so that the URL change at the end can be seen on its next
        // resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String title = RingtoneManager.getRingtone(app, TONE).getTitle(app);

        assertEquals("fore.example", summary("pref_remote_access_url"));
        assertEquals("operator", summary("pref_username"));
        // With no sender id stored, the summary must show SettingsActivity.DEFAULT_SENDER_ID.
        assertEquals(SettingsActivity.DEFAULT_SENDER_ID, summary("pref_sender_id"));
        assertEquals(title, summary("pref_alarm_ringtone"));
        // No notification ringtone is stored, which gives an empty summary.
        assertEquals("", summary("pref_notification_ringtone"));

        // Commits made outside the screen must update the summaries right away.
        prefs.edit().putString("pref_username", "admin").putString("pref_sender_id", "12345").commit();
        assertEquals("admin", summary("pref_username"));
        assertEquals("12345", summary("pref_sender_id"));
        // Clearing the sender id must write DEFAULT_SENDER_ID back into the preference itself, not
        // only into its summary.
        prefs.edit().putString("pref_sender_id", "").commit();
        assertEquals(SettingsActivity.DEFAULT_SENDER_ID, prefs.getString("pref_sender_id", null));
        assertEquals(SettingsActivity.DEFAULT_SENDER_ID, summary("pref_sender_id"));

        Preference tone = settings.findPreference("pref_notification_ringtone");
        // The change listener must accept a ringtone URI and show its title; an empty value must
        // give an empty summary.
        assertTrue(tone.getOnPreferenceChangeListener().onPreferenceChange(tone, TONE.toString()));
        assertEquals(title, tone.getSummary());
        tone.getOnPreferenceChangeListener().onPreferenceChange(tone, "");
        assertEquals("", tone.getSummary());

        // NEW_REMOTE_ACCESS_URL is static and false before the change. After the URL changes, the
        // main screen's next resume must load the new address with https.
        assertFalse(SettingsActivity.NEW_REMOTE_ACCESS_URL);
        prefs.edit().putString("pref_remote_access_url", "other.example").commit();
        assertEquals("other.example", summary("pref_remote_access_url"));
        main.pause().resume();
        WebView page = main.get().findViewById(R.id.webView1);
        assertEquals("https://other.example", shadowOf(page).getLastLoadedUrl());
    }

    private void passwordDialog(String typed) {
        Preference password = settings.findPreference("pref_password");
        password.getOnPreferenceClickListener().onPreferenceClick(password);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // With null nothing is typed, so confirming must leave the stored value unchanged.
        if (typed != null) {
            input.setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's posted work store the value before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePasswordIsStoredEncryptedAndNeverShown() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        passwordDialog("s3cret");
        String stored = prefs.getString("pref_password", "");
        // The stored text must be ciphertext that Crypto decrypts back to the typed password,
        // while the summary shows only asterisks.
        assertEquals("s3cret", new Crypto(app).decrypt(stored));
        assertEquals("*****", summary("pref_password"));

        passwordDialog(null);
        assertEquals(stored, prefs.getString("pref_password", ""));

        // Confirming an empty entry must clear the password, storing an empty string and showing
        // an empty summary.
        passwordDialog("");
        assertEquals("", prefs.getString("pref_password", null));
        assertEquals("", summary("pref_password"));
    }
}
