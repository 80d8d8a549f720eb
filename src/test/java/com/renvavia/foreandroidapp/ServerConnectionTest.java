/*
 * Drives the setup wizard's steps 2 and 3 and the settings screen against a local
 * RemoteAccessServer stub that knows one user, and checks the marks, toasts and preferences that
 * the server's answers produce. AsyncTasks are held on a PausedExecutorService, so runTasks must
 * idle the main looper, run every queued background task, and idle again so that results posted
 * back to the main thread are delivered. markOf turns a mark ImageView into the drawable resource
 * it shows, or 0 when hidden, so a test can tell apart no attempt, failure and success. The last
 * test swaps in the serial executor, so that a task really waits on a thread, is cancelled, and a
 * second registration follows it.
 */
package com.renvavia.foreandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvavia.foreandroidapp.crypto.Crypto;
import com.renvavia.foreandroidapp.setup.SetupWizardStep1Activity;
import com.renvavia.foreandroidapp.setup.SetupWizardStep2Activity;
import com.renvavia.foreandroidapp.setup.SetupWizardStep3Activity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import remoteaccess.RemoteAccessServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final PausedExecutorService background = new PausedExecutorService();
    private RemoteAccessServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort. The keystore path and
        // its password come from system properties, and the map holds the single account the
        // server accepts.
        server = new RemoteAccessServer(0, System.getProperty("stub.keystore"), System.getProperty("stub.storepass"),
                Collections.singletonMap("operator", "s3cret"));
        host = "localhost:" + server.getPort();
        // Every AsyncTask started from here on waits in background until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        DeviceAccess.install(DeviceAccess.PLAY_SERVICES);
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port before the next test starts its own.
        server.stop();
    }

    private void runTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int markOf(ImageView mark) {
        // getCreatedFromResId gives the drawable resource that was set, such as
        // R.drawable.green_checkmark; a hidden mark counts as 0 whatever it holds.
        return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
    }

    private int step2Test(SetupWizardStep2Activity step2, String url) {
        ((EditText) step2.findViewById(R.id.setup_wizard_step2_edittext)).setText(url);
        step2.findViewById(R.id.setup_wizard_step2_test_connection_button).performClick();
        runTasks();
        return markOf((ImageView) step2.findViewById(R.id.setup_wizard_step2_mark));
    }

    @Test
    public void step2TestsTheUrlAndEnablesNext() {
        SetupWizardStep2Activity step2 = Robolectric.buildActivity(SetupWizardStep2Activity.class).setup().get();
        Button next = step2.findViewById(R.id.setup_wizard_step2_next_button);

        // An empty URL must not start a task at all, so the mark stays hidden and nothing is
        // queued.
        assertEquals(0, step2Test(step2, ""));
        assertFalse(background.hasQueuedTasks());
        // Nothing listens on port 1, so the test fails with the red cross and Next stays disabled.
        assertEquals(R.drawable.red_cross_mark, step2Test(step2, "localhost:1"));
        assertFalse(next.isEnabled());
        // A successful test stores the URL exactly as typed, without adding a scheme, and enables
        // Next.
        assertEquals(R.drawable.green_checkmark, step2Test(step2, host));
        assertEquals(host, prefs.getString("pref_remote_access_url", null));
        assertTrue(next.isEnabled());

        next.performClick();
        assertEquals(SetupWizardStep3Activity.class.getName(),
                shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
        // Previous only finishes step 2.
        step2.findViewById(R.id.setup_wizard_step2_previous_button).performClick();
        assertTrue(step2.isFinishing());
    }

    private int step3Register(SetupWizardStep3Activity step3, String username, String password) {
        ((EditText) step3.findViewById(R.id.setup_wizard_step3_username_edittext)).setText(username);
        ((EditText) step3.findViewById(R.id.setup_wizard_step3_password_edittext)).setText(password);
        step3.findViewById(R.id.setup_wizard_step3_register_button).performClick();
        runTasks();
        return markOf((ImageView) step3.findViewById(R.id.setup_wizard_step3_mark));
    }

    @Test
    public void step3RegistersTheDeviceAndFinishesSetup() throws Exception {
        // Step 3 reads the server address from the preference that step 2 stores.
        prefs.edit().putString("pref_remote_access_url", host).commit();
        // Steps 1 and 2 are kept open so the test can show that Finish closes all three wizard
        // screens.
        SetupWizardStep1Activity step1 = Robolectric.buildActivity(SetupWizardStep1Activity.class).setup().get();
        SetupWizardStep2Activity step2 = Robolectric.buildActivity(SetupWizardStep2Activity.class).setup().get();
        SetupWizardStep3Activity step3 = Robolectric.buildActivity(SetupWizardStep3Activity.class).setup().get();
        Button finish = step3.findViewById(R.id.setup_wizard_step3_finish_button);

        // An empty password must not reach the server, so no mark appears.
        assertEquals(0, step3Register(step3, "operator", ""));
        assertEquals(R.drawable.red_cross_mark, step3Register(step3, "operator", "wrong"));
        assertFalse(finish.isEnabled());
        ((CheckBox) step3.findViewById(R.id.setup_wizard_step3_password_checkbox)).setChecked(true);
        assertEquals(R.drawable.green_checkmark, step3Register(step3, "operator", "s3cret"));
        assertEquals("YOUR_GCM_SENDER_ID", prefs.getString("pref_sender_id", null));
        assertEquals("operator", prefs.getString("pref_username", null));
        assertEquals("s3cret", new Crypto(app).decrypt(prefs.getString("pref_password", null)));
        assertTrue(finish.isEnabled());
        // The server's already-registered answer, status 2, must show the same green mark as a new
        // registration.
        assertEquals("already registered counts", R.drawable.green_checkmark, step3Register(step3, "operator", "s3cret"));

        // Finish must clear pref_run_setup, close every wizard step and open MainActivity.
        finish.performClick();
        assertFalse(prefs.getBoolean("pref_run_setup", true));
        assertTrue(step1.isFinishing() && step2.isFinishing() && step3.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(step3).getNextStartedActivity().getComponent().getClassName());
    }

    private String settingsClick(SettingsActivity settings, int category, int index) {
        // Preferences are found by category and position on the screen: (0, 1) is the connection
        // test and (1, 3) is registration, so reordering the screen changes what these calls hit.
        Preference preference = ((PreferenceCategory) settings.getPreferenceScreen().getPreference(category)).getPreference(index);
        // Calls the click listener directly, as a tap on the preference would.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        runTasks();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsTestTheConnectionAndRegister() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before any URL is stored, the connection test must fail.
        assertEquals(app.getString(R.string.connection_test_not_ok), settingsClick(settings, 0, 1));
        prefs.edit().putString("pref_remote_access_url", host).putString("pref_username", "operator").commit();
        // The success toast is the ok text followed directly by the server's version, the string
        // getRequestTestConnection returns.
        assertEquals(app.getString(R.string.connection_test_ok) + RemoteAccessServer.VERSION, settingsClick(settings, 0, 1));

        prefs.edit().putString("pref_password", new Crypto(app).encrypt("s3cret")).commit();
        // The stored password is decrypted and sent. The first registration succeeds, and the
        // second is answered as already registered.
        assertEquals(app.getString(R.string.registration_succeeded), settingsClick(settings, 1, 3));
        assertEquals(app.getString(R.string.already_registered), settingsClick(settings, 1, 3));

        prefs.edit().remove("pref_password").commit();
        // The toast record is reset so that a null result proves no toast appeared.
        ShadowToast.reset();
        // Without a stored password, no request is made; instead a prompt asks for the password,
        // and a wrong one fails at the server.
        assertNull(settingsClick(settings, 1, 3));
        assertEquals(app.getString(R.string.registration_failed), answerPasswordPrompt("wrong"));
    }

    private String answerPasswordPrompt(String password) {
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(asked).getView()).setText(password);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void plainHttpAddressesAreReachedOverTls() throws Exception {
        String plain = "http://" + host;
        assertEquals(R.drawable.green_checkmark, step2Test(Robolectric.buildActivity(SetupWizardStep2Activity.class).setup().get(), plain));
        SetupWizardStep3Activity step3 = Robolectric.buildActivity(SetupWizardStep3Activity.class).setup().get();
        assertEquals(R.drawable.green_checkmark, step3Register(step3, "operator", "s3cret"));

        prefs.edit().putString("pref_username", "operator").putString("pref_password", new Crypto(app).encrypt("s3cret")).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.connection_test_ok) + RemoteAccessServer.VERSION, settingsClick(settings, 0, 1));
        assertEquals(app.getString(R.string.already_registered), settingsClick(settings, 1, 3));
        prefs.edit().remove("pref_password").commit();
        settingsClick(settings, 1, 3);
        assertEquals(app.getString(R.string.already_registered), answerPasswordPrompt("s3cret"));
    }

    @Test
    public void closingStep2DuringTheTestClosesItsDialog() {
        ActivityController<SetupWizardStep2Activity> step2 = Robolectric.buildActivity(SetupWizardStep2Activity.class).setup();
        ((EditText) step2.get().findViewById(R.id.setup_wizard_step2_edittext)).setText(host);
        // The click shows a progress dialog and queues the test. Destroying step 2 before the task
        // runs must dismiss that dialog, and runTasks then lets the queued task finish after the
        // activity is gone.
        step2.get().findViewById(R.id.setup_wizard_step2_test_connection_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        step2.pause().stop().destroy();
        assertFalse(progress.isShowing());
        runTasks();
    }

    @Test
    public void aRegistrationCancelledWhileRetryingLetsTheNextOneRun() throws Exception {
        // The serial executor runs tasks on a real thread, so this test waits on the clock instead
        // of calling runAll.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        prefs.edit().putString("pref_remote_access_url", "localhost:1").commit();
        SetupWizardStep3Activity step3 = Robolectric.buildActivity(SetupWizardStep3Activity.class).setup().get();
        step3Register(step3, "operator", "s3cret");
        Thread.sleep(500); // the first attempt is refused and the task waits to try again
        // Back on the progress dialog cancels the registration while it waits to retry.
        ShadowDialog.getLatestDialog().onBackPressed();

        prefs.edit().putString("pref_remote_access_url", host).commit();
        ImageView mark = step3.findViewById(R.id.setup_wizard_step3_mark);
        // The second registration must not stay blocked behind the cancelled one on the serial
        // executor. The loop idles the main looper every 100 ms, for up to 10000 ms, until the
        // green mark shows.
        step3.findViewById(R.id.setup_wizard_step3_register_button).performClick();
        for (long end = System.currentTimeMillis() + 10000; markOf(mark) != R.drawable.green_checkmark
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(R.drawable.green_checkmark, markOf(mark));
    }
}
