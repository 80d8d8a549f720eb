/*
 * Walks the launch chain one activity at a time: each is created from the current intent, and if
 * it finished during onCreate, the intent it started becomes the next one. The first activity that
 * stays open is brought to visible and its view tree printed depth first.
 */
package com.renvavia.foreandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android starts it from the launcher, follows the activity
 * that it opens, and prints the screen in front. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceAccess.install(DeviceAccess.PLAY_SERVICES);
        // Null when the manifest declares no launcher activity, in which case
        // intent.getComponent() below throws a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front;
        do {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            front = controller.get();
            // An activity that called finish() in onCreate is not started or resumed; only the
            // intent it started matters.
            if (!front.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            intent = shadowOf(front).getNextStartedActivity();
        } while (front.isFinishing() && intent != null);

        System.out.println("Screen in front: " + front.getClass().getSimpleName() + " \"" + front.getTitle() + "\"");
        print(front.findViewById(android.R.id.content));
    }

    /**
     * WebView must be tested before ViewGroup because it is itself a ViewGroup; TextView also
     * catches buttons and text fields, and leaves of other types print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? " (hint: " + text.getHint() + ")" : "")
                    + (view.isEnabled() ? "" : " [disabled]"));
        } else if (view instanceof WebView) {
            System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
