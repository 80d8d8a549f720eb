/*
 * Drives SetupWizardStep1Activity under Robolectric through open(), then checks its stored
 * ringtone preferences, the embedded video's URL, and what a touch on the video starts with and
 * without the YouTube app. It also checks the Next button and the fullscreen player that back
 * dismisses.
 */
package com.renvavia.foreandroidapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.renvavia.foreandroidapp.DeviceAccess;
import com.renvavia.foreandroidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardStep1Test {
    private SetupWizardStep1Activity step1;
    private WebView video;

    /**
     * Packages are installed before the activity is built so its onCreate already sees them;
     * setup() takes it through create, start, resume and visible.
     */
    private void open(String... installed) {
        for (String packageName : installed) {
            DeviceAccess.install(packageName);
        }
        step1 = Robolectric.buildActivity(SetupWizardStep1Activity.class).setup().get();
        video = step1.findViewById(R.id.setup_wizard_video_web_view);
    }

    /**
     * Sends only ACTION_DOWN, no ACTION_UP, so the video must react to the down event alone.
     */
    private void touchVideo() {
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void step1StoresTheDefaultRingtonesPlaysTheVideoAndGoesOn() {
        open(DeviceAccess.PLAY_SERVICES);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        assertEquals(tone, prefs.getString("pref_notification_ringtone", null));
        assertEquals(tone, prefs.getString("pref_alarm_ringtone", null));
        assertTrue(shadowOf(video).getLastLoadedUrl().startsWith("http://www.youtube.com/embed/oGbJlPQjS9w"));

        touchVideo();
        // With only Play services installed, a touch on the video starts no activity.
        assertNull(shadowOf(step1).getNextStartedActivity());

        step1.findViewById(R.id.setup_wizard_step1_next_button).performClick();
        assertEquals(SetupWizardStep2Activity.class.getName(), shadowOf(step1).getNextStartedActivity().getComponent().getClassName());
        // Leaving for step 2 loads about:blank into the WebView, replacing the embedded video.
        assertEquals("about:blank", shadowOf(video).getLastLoadedUrl());
    }

    @Test
    public void withTheYouTubeAppATouchOpensTheVideoThere() {
        open(DeviceAccess.PLAY_SERVICES, DeviceAccess.YOUTUBE);
        touchVideo();

        Intent started = shadowOf(step1).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // vnd.youtube: is the scheme the YouTube app handles, with the embed URL's video id.
        assertEquals("vnd.youtube:oGbJlPQjS9w", started.getDataString());
    }

    @Test
    public void fullscreenVideoReplacesTheScreenUntilBack() {
        open(DeviceAccess.PLAY_SERVICES);
        View player = new View(step1);
        // A one-element array lets the lambda below record that the custom-view callback ran.
        boolean[] hidden = {false};

        shadowOf(video).getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        ViewGroup content = step1.findViewById(android.R.id.content);
        // The player sits inside a container that replaced the normal layout as the content's
        // first child.
        assertSame(player, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertTrue((step1.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The first back press only leaves fullscreen: it runs the callback, puts the scroll
        // layout back and clears FLAG_FULLSCREEN; the second one finishes.
        step1.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(step1.isFinishing());
        assertEquals(R.id.setup1_scroll_layout, content.getChildAt(0).getId());
        assertEquals(0, step1.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        step1.onBackPressed();
        assertTrue(step1.isFinishing());
    }
}
