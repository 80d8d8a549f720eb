/*
 * Prepares the Robolectric device for the app's tests. install registers a bare PackageInfo with
 * the shadow package manager, so that a lookup of that package name finds it. addRingtone
 * registers media info for a URI with the shadow media player, so that a ringtone at that URI can
 * be opened.
 */
package com.renvavia.foreandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Gives the Robolectric device what a phone has and the app relies on. */
public final class DeviceAccess {
    /**
     * Package names the tests install. MainScreenTest shows that MainActivity starts normally only
     * with PLAY_SERVICES installed, and shows an error dialog without it.
     */
    public static final String PLAY_SERVICES = "com.google.android.gms";
    public static final String YOUTUBE = "com.google.android.youtube";

    private DeviceAccess() {
    }

    public static void install(String packageName) {
        // Only the package name is filled in; this is enough for the package to count as present.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Ringtone media as a phone has it, so that RingtoneManager can open it. */
    public static void addRingtone(Uri uri) {
        Context context = RuntimeEnvironment.getApplication();
        // The info is keyed by the data source built from the URI, so the same URI must later be
        // used to open the ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
