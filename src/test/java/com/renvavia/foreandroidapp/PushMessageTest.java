/*
 * Sends GCM broadcasts through GcmBroadcastReceiver, runs the GcmIntentService it starts, and
 * checks what reaches the status bar. Alarm messages must get the alert icon, vibration, LED and
 * the alarm ringtone from the preferences, with the posted time taken from the message's date and
 * time extras. Other types use the warning icon and the notification preferences. Send errors,
 * deleted-message notices and anything arriving while setup is still pending must post nothing.
 */
package com.renvavia.foreandroidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // NOTIFICATION_ID and NOTIFICATION_RECEIVED are static in the service, so each test starts
        // them fresh. Each posted message takes the current id and increments it, so starting at 1
        // gives the first notification id 1 and leaves 2 behind.
        GcmIntentService.NOTIFICATION_ID = 1;
        GcmIntentService.NOTIFICATION_RECEIVED = false;
        // Vibration, light and the alarm ringtone are switched on, while the notification ringtone
        // is left unset; this is why the info message, which uses the notification preferences,
        // ends up with no vibration and no sound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_run_setup", false)
                .putBoolean("pref_vibrate_alarm", true).putBoolean("pref_light_alarm", true)
                .putString("pref_alarm_ringtone", "content://settings/system/alarm_sound").commit();
    }

    /** Sends GCM's RECEIVE broadcast and runs the service that the receiver starts. */
    private void push(Intent message) {
        // The category is the app's package name, as on a GCM delivery. The receiver only forwards
        // the message, so push picks up the recorded service start and runs the service by hand
        // with that same intent.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so results can be checked right
        // after it returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private static Intent message(String type, String location) {
        // Date and time arrive as separate extras. With location null, the service must join them
        // with one space to form the notification text.
        return new Intent().putExtra("description", "Door open").putExtra("location", location)
                .putExtra("text", "Front door").putExtra("type", type)
                .putExtra("date", "2026-12-15").putExtra("time", "14:05");
    }

    @Test
    public void alarmMessageBecomesAStatusBarNotification() {
        push(message("alarm", "Building A"));

        // The description becomes the title and, when present, the location becomes the text.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Door open", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Building A", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.alert, posted.getSmallIcon().getResId());
        assertArrayEquals(new long[] {0, 500, 300, 500}, posted.vibrate);
        assertEquals(0x2E90F4, posted.ledARGB);
        assertEquals("content://settings/system/alarm_sound", posted.sound.toString());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(posted.when);
        // The hour 14 and minute 5 must match the time extra once posted.when is read back in the
        // default time zone.
        assertEquals(14, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, when.get(Calendar.MINUTE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The flag set here is what MainActivity reads on resume to call handleNotifications.
        assertTrue(GcmIntentService.NOTIFICATION_RECEIVED);
        assertEquals(2, GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void otherMessagesUseTheWarningIconAndTheNotificationPreferences() {
        push(message("info", null));

        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals(R.drawable.warning, posted.getSmallIcon().getResId());
        assertEquals("2026-12-15 14:05", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted.vibrate);
        assertNull(posted.sound);
    }

    @Test
    public void nothingIsPostedBeforeSetupNorForSendErrorsAndDeletedMessages() {
        // message_type marks GCM's own send_error and deleted_messages events; neither may post a
        // notification.
        push(message("send_error", "x").putExtra("message_type", "send_error"));
        push(message("deleted", "x").putExtra("message_type", "deleted_messages"));
        // With pref_run_setup true again, even an alarm must be dropped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_run_setup", true).commit();
        push(message("alarm", "x"));

        assertEquals(0, shadowOf(notifications).size());
        // The id still being 1 shows that none of the three messages was even numbered.
        assertEquals(1, GcmIntentService.NOTIFICATION_ID);
    }
}
