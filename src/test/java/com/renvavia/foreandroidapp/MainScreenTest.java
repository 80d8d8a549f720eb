/*
 * Exercises MainActivity's WebView screen: loading the stored address over https, the back key
 * handing over to the page's goBack, rotation hiding the action bar, the settings menu, and the
 * JavaScript bridge objects the page calls. The static GcmIntentService.NOTIFICATION_RECEIVED flag
 * links the two sides. A test sets it and posts a status bar notification; resuming the activity
 * or the page's onLoad must then call handleNotifications, clear the flag and cancel every
 * notification. setUp stores finished-setup preferences before each test.
 */
package com.renvavia.foreandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_run_setup", false).putString("pref_remote_access_url", "https://fore.example").commit();
        // The flag is static and outlives a test, so a value left behind would trigger
        // handleNotifications on the first resume of the next test.
        GcmIntentService.NOTIFICATION_RECEIVED = false;
    }

    private void open() {
        // Play Services must be installed before setup(); without it the activity shows an error
        // dialog instead.
        DeviceAccess.install(DeviceAccess.PLAY_SERVICES);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    /** Calls a method of an object that MainActivity registered for the page's JavaScript. */
    private void callFromPage(String name, String method, Object... args) throws Exception {
        // Looks the bridge up by the name MainActivity registered it under and invokes, by
        // reflection, every public method with the given name, all with the same arguments. An
        // unknown name gives a null bridge and a NullPointerException.
        Object bridge = page.getJavascriptInterface(name);
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(bridge, args);
            }
        }
        // Work the bridge posts to the main thread runs only when the looper is idled, so this
        // comes before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void notificationArrived() {
        GcmIntentService.NOTIFICATION_RECEIVED = true;
        // Any id works here, since the checks only count the notifications left afterwards.
        notifications.notify(7, new android.app.Notification());
    }

    @Test
    public void mainScreenShowsThePageAndHandsBackToIt() {
        open();
        assertEquals("https://fore.example", page.getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webView1)).getSettings().getJavaScriptEnabled());

        // Back must not close the app; it must ask the page to go back by loading
        // javascript:goBack().
        activity.onBackPressed();
        assertEquals("javascript:goBack()", page.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Only when the page reports that goBack isn't defined may the activity finish.
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("ReferenceError: goBack is not defined", "", 1,
                ConsoleMessage.MessageLevel.ERROR));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlainHttpAddressIsLoadedOverTls() {
        // Overrides the address from setUp with a plain http one, which must still be loaded with
        // https.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_remote_access_url", "http://fore.example").commit();
        open();
        assertEquals("https://fore.example", page.getLastLoadedUrl());
    }

    @Test
    public void menuRotationAndNotificationsOnResume() {
        open();
        shadowOf(activity).clickMenuItem(R.id.settings_menu);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange delivers the rotation as the device would. Landscape must add
        // FLAG_FULLSCREEN and hide the action bar, and portrait must undo both.
        controller.configurationChange(landscape);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(activity.getActionBar().isShowing());
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        // Lets any UI work the portrait change posted run before the flags are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(activity.getActionBar().isShowing());

        // A resume with no received notification leaves the page as loaded. After
        // notificationArrived, the next resume must call handleNotifications, clear the flag and
        // cancel the notification.
        controller.pause().resume();
        assertEquals("https://fore.example", page.getLastLoadedUrl());
        notificationArrived();
        controller.pause().resume();
        assertEquals("javascript:handleNotifications()", page.getLastLoadedUrl());
        assertFalse(GcmIntentService.NOTIFICATION_RECEIVED);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShows() {
        // open() isn't used, so Play Services is missing and the activity must show an error
        // dialog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pageBridgeClearsNotificationsAndClosesTheApp() throws Exception {
        open();
        // onLoad with no pending notification changes nothing, so the last URL is still the start
        // page.
        callFromPage("MobileNotificationsOnLoad", "onLoad");
        assertEquals("https://fore.example", page.getLastLoadedUrl());

        notificationArrived();
        callFromPage("MobileNotificationsOnLoad", "onLoad");
        assertEquals("javascript:handleNotifications()", page.getLastLoadedUrl());
        assertFalse(GcmIntentService.NOTIFICATION_RECEIVED);
        assertEquals(0, shadowOf(notifications).size());

        notificationArrived();
        // clearNotifications must clear both the flag and the status bar without reloading the
        // page.
        callFromPage("MobileNotificationsClearAll", "clearNotifications");
        assertFalse(GcmIntentService.NOTIFICATION_RECEIVED);
        assertEquals(0, shadowOf(notifications).size());

        // canGoBack(true) keeps the activity open, and canGoBack(false) finishes it.
        callFromPage("MobileGoBackHandler", "canGoBack", true);
        assertFalse(activity.isFinishing());
        callFromPage("MobileGoBackHandler", "canGoBack", false);
        assertTrue(activity.isFinishing());
    }
}
