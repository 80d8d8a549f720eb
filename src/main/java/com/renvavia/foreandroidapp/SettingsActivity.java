/*
 * Settings screen that stores the server address, user name, encrypted password, sender ID and
 * alarm and notification sound choices, and runs two network actions: a connection test and a
 * device registration. Stored values are copied into preference summaries in onCreate and again by
 * the shared-preference listener, which is only registered while the screen is resumed. Each
 * network action runs in an AsyncTask behind one shared progress dialog. The two boolean flags
 * TEST_CONNECTION and REGISTER_CONNECTION allow only one action at a time. A task clears its flag
 * when it finishes, or the dialog's back handler clears it on cancel. Registration first needs
 * Play Services, then a GCM registration ID, then a POST to the server with the user's
 * credentials.
 */
package com.renvavia.foreandroidapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renvavia.foreandroidapp.crypto.Crypto;
import com.renvavia.foreandroidapp.httpconnection.HttpTestConnectionRegister;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * These keys name both the stored values and the preference items looked up with
     * findPreference, so each must match a key in the preferences XML.
     */
    public static final String PREF_USERNAME = "pref_username";

    public static final String PREF_PASSWORD = "pref_password";

    public static final String PREF_REMOTE_ACCESS_URL = "pref_remote_access_url";

    public static final String PREF_SENDER_ID = "pref_sender_id";

    public static final String PREF_RUN_SETUP = "pref_run_setup";

    public static final String PREF_LIGHT_ALARM = "pref_light_alarm";

    public static final String PREF_VIBRATE_ALARM = "pref_vibrate_alarm";

    public static final String PREF_ALARM_RINGTONE = "pref_alarm_ringtone";

    public static final String PREF_LIGHT_NOTIFICATION = "pref_light_notification";

    public static final String PREF_VIBRATE_NOTIFICATION = "pref_vibrate_notification";

    public static final String PREF_NOTIFICATION_RINGTONE = "pref_notification_ringtone";

    /**
     * Static and public, so it is visible outside this screen; this class sets it to true when the
     * stored URL differs from the shown summary and never sets it back to false.
     */
    public static boolean NEW_REMOTE_ACCESS_URL = false;

    /**
     * Mask shown in place of any stored password, both as the summary and as the prefilled dialog
     * text; the real value is never displayed.
     */
    private static final String PASSWORD_INSERTED = "*****";

    /**
     * Becomes true on any edit in the password dialog, and lets OK tell a real entry apart from
     * the untouched mask.
     */
    private boolean PASSWORD_CHANGED;

    //Message when test connection was successfully processed
    private String CONNECTION_TEST_OK;

    //Message when was an error during the test connection
    private String CONNECTION_TEST_NOT_OK;

    //Message when is processed register request and registration was succeeded
    private String REGISTRATION_SUCCEEDED;

    //Message when is processed register request, but phone is already registered
    private String ALREADY_REGISTERED;

    //Message when is processed register request and registration failed
    private String REGISTRATION_FAILED;

    //Message for progress bar title in case of register request
    private String REGISTRATION_PROCESS_TITLE;

    //Message for progress message
    private String PROCESSING_MESSAGE;

    //Message for progress bar in case of test connection
    private String TEST_CONNECTION_TITLE;

    //true when is running test connection thread
    private boolean TEST_CONNECTION;

    //true when is running register connection thread
    private boolean REGISTER_CONNECTION;

    // properties for registering the app to the google server
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code passed to the Play Services error dialog.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";

    //Constants for preference
    public static final String TEST_CONNECTION_VERSION_URL = "version";
    /**
     * The server path and command prefix; the command name (version or registerAndroidDevice) is
     * appended after the normalized base URL.
     */
    public static final String FORE_URL = "/fore/PhoneRegistration?Command=";
    public static final String REGISTER_URL = "registerAndroidDevice";

    /**
     * The application context, not the activity, is used for toasts, ringtone titles, Crypto and
     * preferences.
     */
    Context context;
    /**
     * One progress dialog shared by both tasks; each new action replaces it, and both tasks'
     * onPostExecute dismiss whichever instance is current.
     */
    DialogObject progress;

    TestConnectionInBackground testConnectionInBackground;
    RegisterInBackground registerInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any findPreference or getPreference call below, which would find
        // nothing without the inflated hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        getListView().setBackgroundResource(R.color.setup_splash_screen_background);
        context = getApplicationContext();

        CONNECTION_TEST_OK = getResources().getString(R.string.connection_test_ok);
        CONNECTION_TEST_NOT_OK = getResources().getString(R.string.connection_test_not_ok);
        REGISTRATION_SUCCEEDED = getResources().getString(R.string.registration_succeeded);
        ALREADY_REGISTERED = getResources().getString(R.string.already_registered);
        REGISTRATION_FAILED = getResources().getString(R.string.registration_failed);
        REGISTRATION_PROCESS_TITLE = getResources().getString(R.string.registration_process_title);
        PROCESSING_MESSAGE = getResources().getString(R.string.processing_message);
        TEST_CONNECTION_TITLE = getResources().getString(R.string.test_connection_process_title);

        SharedPreferences sharedPrefs = this.getPreferenceScreen().getSharedPreferences();

        EditTextPreference editTextPreference = (EditTextPreference) findPreference(PREF_REMOTE_ACCESS_URL);
        editTextPreference.setSummary(sharedPrefs.getString(PREF_REMOTE_ACCESS_URL, ""));
        editTextPreference = (EditTextPreference) findPreference(PREF_USERNAME);
        editTextPreference.setSummary(sharedPrefs.getString(PREF_USERNAME, ""));
        editTextPreference = (EditTextPreference) findPreference(PREF_SENDER_ID);
        // The summary falls back to DEFAULT_SENDER_ID when no sender ID is stored, matching the
        // value updatePreference writes back when the field is cleared.
        editTextPreference.setSummary(sharedPrefs.getString(PREF_SENDER_ID, DEFAULT_SENDER_ID));

        Preference preference;
        preference = findPreference(PREF_PASSWORD);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                passwordPreferenceDialog(preference);
                return false;
            }
        });
        // Only the mask is shown; with no stored password the summary keeps the XML default.
        if (!sharedPrefs.getString(PREF_PASSWORD, "").equals(""))
            preference.setSummary(PASSWORD_INSERTED);

        //set listener for connection test preference
        PreferenceCategory conncetionTest = (PreferenceCategory) this.getPreferenceScreen().getPreference(0);
        // The test and register items are found by position rather than by key: child 1 of
        // category 0 and child 3 of category 1. Reordering the XML moves these listeners to other
        // items.
        preference = conncetionTest.getPreference(1);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                testConnection();
                return false;
            }
        });

        //set listener for register button
        PreferenceCategory registeration = (PreferenceCategory) this.getPreferenceScreen().getPreference(1);
        preference = registeration.getPreference(3);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                registerFore();
                return false;
            }
        });

        //set listener for ringtone preference and show summary
        RingtonePreference ringtone = (RingtonePreference) findPreference(PREF_NOTIFICATION_RINGTONE);
        ringtone.setOnPreferenceChangeListener(this);
        Uri uri;
        Ringtone r;
        // An empty stored ringtone value gives a blank summary; otherwise the URI is resolved to a
        // title through RingtoneManager.
        if (!sharedPrefs.getString(PREF_NOTIFICATION_RINGTONE, "").equals("")) {
            uri = Uri.parse(sharedPrefs.getString(PREF_NOTIFICATION_RINGTONE, ""));
            r = RingtoneManager.getRingtone(context, uri);
            ringtone.setSummary(r.getTitle(context));
        }
        else
            ringtone.setSummary("");

        //set listener for ringtone preference and show summary
        ringtone = (RingtonePreference) findPreference(PREF_ALARM_RINGTONE);
        ringtone.setOnPreferenceChangeListener(this);
        if (!sharedPrefs.getString(PREF_ALARM_RINGTONE, "").equals("")) {
            uri = Uri.parse(sharedPrefs.getString(PREF_ALARM_RINGTONE, ""));
            r = RingtoneManager.getRingtone(context, uri);
            ringtone.setSummary(r.getTitle(context));
        }
        else
            ringtone.setSummary("");

        // Both flags start false so the first test or register click is accepted.
        TEST_CONNECTION = false;
        REGISTER_CONNECTION = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // set up google play service
        checkPlayServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener for key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // A task still running reports to this screen, but its dialog can't outlive the window.
        if (progress != null)
            progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePreference(key);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Only the two ringtone preferences have this listener, so the cast holds. Returning true
        // lets the new value be saved.
        updateRingtoneSummary((RingtonePreference) preference, Uri.parse((String) o));
        return  true;
    }

    /**
     * An empty URI string means no sound was picked, which shows as a blank summary instead of a
     * looked-up title.
     */
    private void updateRingtoneSummary(RingtonePreference preference, Uri ringtone) {
        if (!ringtone.toString().equals("")) {
            Ringtone r = RingtoneManager.getRingtone(context, ringtone);
            preference.setSummary(r.getTitle(context));
        }
        else
            preference.setSummary("");
    }

    private void updatePreference(String key) {
        // Updates the summary for the preference
        Preference pref = findPreference(key);
        // Ringtone keys pass this check but match none of the branches below, since their
        // summaries come from onPreferenceChange.
        if (pref instanceof EditTextPreference || pref instanceof RingtonePreference) {

            SharedPreferences sharedPrefs = this.getPreferenceScreen().getSharedPreferences();
            if (key.equals(PREF_REMOTE_ACCESS_URL)) {
                EditTextPreference editTextPreference = (EditTextPreference) pref;
                String newURL = sharedPrefs.getString(PREF_REMOTE_ACCESS_URL, "");

                //if was changed to a new value, we set a flag for new remote access url
                if (!newURL.equals(editTextPreference.getSummary())) {
                    NEW_REMOTE_ACCESS_URL = true;
                    editTextPreference.setSummary(sharedPrefs.getString(PREF_REMOTE_ACCESS_URL, ""));
                }
            }
            else if (key.equals(PREF_USERNAME)) {
                EditTextPreference editTextPreference = (EditTextPreference) pref;
                editTextPreference.setSummary(sharedPrefs.getString(PREF_USERNAME, ""));
            }
            else if (key.equals(PREF_SENDER_ID)) {
                // Clearing the sender ID writes DEFAULT_SENDER_ID back. That commit fires this
                // listener again, and on the second pass the value is not empty, so the else
                // branch puts the default into the summary.
                if (sharedPrefs.getString(PREF_SENDER_ID, "").equals("")) {
                    SharedPreferences.Editor editor = sharedPrefs.edit() ;
                    editor.putString(PREF_SENDER_ID, DEFAULT_SENDER_ID);
                    editor.commit();
                }
                else {
                    EditTextPreference editTextPreference = (EditTextPreference) pref;
                    editTextPreference.setSummary(sharedPrefs.getString(PREF_SENDER_ID, ""));
                }
            }
        }
    }

    /**
     * The stored password is written only when OK is pressed after the text was edited. An
     * unchanged mask keeps the old value, and an empty entry stores "" and clears the summary.
     */
    private void passwordPreferenceDialog(final Preference preference) {
        final SharedPreferences sharedPrefs = this.getPreferenceScreen().getSharedPreferences();
        PASSWORD_CHANGED = false;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.settings_password));

        final EditText input = new EditText(this);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // The mask is filled in before the TextWatcher is attached, so the prefill alone does not
        // set PASSWORD_CHANGED.
        if (!sharedPrefs.getString(PREF_PASSWORD, "").equals(""))
            input.setText(PASSWORD_INSERTED);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PASSWORD_CHANGED = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.settings_ok_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (PASSWORD_CHANGED) {
                    String value = input.getText().toString();
                    if (!value.equals("")) {
                        try {
                            Crypto crypto = new Crypto(context);
                            crypto.clearKeys();
                            // The encrypted text replaces value and is what gets stored;
                            // registerFore later decrypts it with a new Crypto on the same
                            // context.
                            value = crypto.encrypt(value);
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        }
                        preference.setSummary(PASSWORD_INSERTED);
                    }
                    else
                        preference.setSummary("");
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(PREF_PASSWORD, value);
                    editor.commit();
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.settings_cancel_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alert.create();
        // Keeps the keyboard open as soon as the dialog appears, so the password field can be
        // typed into right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    private void testConnection() {
        // Ignored while either task is running; a second click cannot start a parallel request or
        // replace the shared dialog.
        if (!TEST_CONNECTION  && !REGISTER_CONNECTION) {
            TEST_CONNECTION = true;
            progress = new DialogObject(this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setTitle(TEST_CONNECTION_TITLE);
            progress.setMessage(PROCESSING_MESSAGE);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String url = prefs.getString(PREF_REMOTE_ACCESS_URL, "");
            // With no URL, the dialog just shown is dismissed at once, the failure toast is shown
            // and the flag is reset, so no task starts.
            if (url.equals("")) {
                progress.dismiss();
                Toast.makeText(context, CONNECTION_TEST_NOT_OK, Toast.LENGTH_LONG).show();
                TEST_CONNECTION = false;
            }
            else {
                if (!url.contains("https://"))
                    url = "https://" + url.replaceFirst("^http://", "");
                url = url + FORE_URL + TEST_CONNECTION_VERSION_URL;

                testConnectionInBackground = new TestConnectionInBackground();
                testConnectionInBackground.execute(url);
            }
        }
    }

    /**
     * Used by registerFore when no password is stored. The typed password goes straight to the
     * task as plain text and is not saved to preferences.
     */
    private void passwordDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.settings_password));
        alert.setMessage(getResources().getString(R.string.settings_password_dialog_message));

        final EditText input = new EditText(this);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.settings_ok_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                REGISTER_CONNECTION = true;
                // Shows the DialogObject that registerFore built but did not show yet, so
                // registerFore must run before this dialog.
                progress.show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String url = prefs.getString(PREF_REMOTE_ACCESS_URL, "");
                // Same scheme normalization as in testConnection, but no empty-URL check, because
                // registerFore only reaches this dialog when a URL is stored.
                if (!url.contains("https://"))
                    url = "https://" + url.replaceFirst("^http://", "");
                url = url + FORE_URL + REGISTER_URL;

                registerInBackground = new RegisterInBackground();
                registerInBackground.execute(url,
                        prefs.getString(PREF_USERNAME, ""),
                        input.getText().toString(),
                        prefs.getString(PREF_SENDER_ID, ""));
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.settings_cancel_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                REGISTER_CONNECTION = false;
                dialog.dismiss();
            }
        });

        // The flag is cleared while this dialog is open, so the test or register items respond
        // again until OK sets it back to true.
        REGISTER_CONNECTION = false;

        AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    private void registerFore() {
        // Both flags are checked, so a test and a registration never run together and never share
        // the progress dialog at the same moment.
        if(!TEST_CONNECTION  && !REGISTER_CONNECTION) {
            REGISTER_CONNECTION = true;
            progress = new DialogObject(this);
            progress.setTitle(REGISTRATION_PROCESS_TITLE);
            progress.setMessage(PROCESSING_MESSAGE);
            progress.setCanceledOnTouchOutside(false);

            // Check device for Play Services APK.
            if (checkPlayServices()) {

                // MainActivity.gcm is a static instance shared with other code; it is created here
                // only when still null.
                if (MainActivity.gcm == null) {
                    MainActivity.gcm = GoogleCloudMessaging.getInstance(this);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String url = prefs.getString(PREF_REMOTE_ACCESS_URL, "");
                // The three outcomes are: no URL gives the failure toast, no stored password asks
                // for one with passwordDialog, and otherwise the stored encrypted password is
                // decrypted and sent.
                if (url.equals("")) {
                    Toast.makeText(context, REGISTRATION_FAILED, Toast.LENGTH_LONG).show();
                    progress.dismiss();
                    REGISTER_CONNECTION = false;
                }
                else if (prefs.getString(PREF_PASSWORD, "").equals(""))
                    passwordDialog();
                else {
                    // The secure scheme is added when missing, in place of a plain one, then
                    // FORE_URL and REGISTER_URL are appended.
                    if (!url.contains("https://"))
                        url = "https://" + url.replaceFirst("^http://", "");

                    progress.show();

                    url = url + FORE_URL + REGISTER_URL;

                    String password = "";

                    try {
                        Crypto crypto = new Crypto(context);
                        // If decryption throws, password stays "" and the registration is still
                        // sent with an empty password.
                        password = crypto.decrypt(prefs.getString(PREF_PASSWORD, ""));
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    }

                    registerInBackground = new RegisterInBackground();
                    // The parameter order url, username, password, sender ID matches params[0] to
                    // params[3] in RegisterInBackground.
                    registerInBackground.execute(url,
                            prefs.getString(PREF_USERNAME, ""),
                            password,
                            prefs.getString(PREF_SENDER_ID, ""));
                }
            } else {
                Toast.makeText(context, REGISTRATION_FAILED, Toast.LENGTH_LONG).show();
                progress.dismiss();
                REGISTER_CONNECTION = false;
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result but SUCCESS returns false. An error dialog is shown only when the result can
        // be fixed by the user; other errors fail without a dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        try {
            // The version code is passed to every HttpTestConnectionRegister this screen creates.
            // Both tasks call this on their background thread.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    private class DialogObject extends ProgressDialog {

        public DialogObject(Context context) {
            super(context);
        }

        /**
         * Back on the progress dialog cancels whichever task holds the flag, clears that flag and
         * shows the failure toast. A cancelled AsyncTask does not run onPostExecute, so this
         * handler does the cleanup. The super call then closes the dialog.
         */
        public void onBackPressed() {
            if(TEST_CONNECTION) {
                testConnectionInBackground.cancel(true);
                TEST_CONNECTION = false;
                Toast.makeText(context, CONNECTION_TEST_NOT_OK, Toast.LENGTH_LONG).show();
            }
            else if(REGISTER_CONNECTION) {
                registerInBackground.cancel(true);
                REGISTER_CONNECTION = false;
                Toast.makeText(context, REGISTRATION_FAILED, Toast.LENGTH_LONG).show();
            }
            super.onBackPressed();
        }
    }

    /**
     * The params are url, username, password and sender ID. It registers with GCM, posts the ID to
     * the server, and retries up to five times on IOException until it is cancelled.
     */
    private class RegisterInBackground extends AsyncTask<String, Void, String> {

        /**
         * Five attempts at most. The pause after a failed attempt is backOff plus a growing extra:
         * 3000, 4000, 5000, 6000 and 7000 ms, so all five failing add about 25 seconds of sleep.
         */
        int connectionAttempts = 5;
        int backOff = 2000;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask orders
         * doInBackground's writes before onPostExecute runs.
         */
        int registrationStatus;

        @Override
        protected String doInBackground(String... params) {
            // 3: unknown error, kept when every attempt fails
            registrationStatus = 3;
            int attempts = 0;
            int backOffAdditional = 1000;
            // cancel(true) interrupts the thread, which wakes it from sleep into the
            // InterruptedException catch; attempts still counts up and isCancelled then ends the
            // loop.
            while(attempts < connectionAttempts && !isCancelled()) {
                try {
                    // Register at GCM and send the registration ID to the server
                    if (MainActivity.gcm == null) {
                        MainActivity.gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Only IOException is retried. It can come from the GCM register call or from
                    // the POST, and each retry repeats both steps. Any other exception ends the
                    // task.
                    String regid = MainActivity.gcm.register(params[3]);
                    HttpTestConnectionRegister registerClient = new HttpTestConnectionRegister(getAppVersion());
                    registrationStatus = registerClient.postRequestRegistration(params[0], params[1], params[2], regid);
                    // The first attempt without IOException ends the loop, whatever status the
                    // server returned.
                    break;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    try {
                        Thread.sleep(backOff + backOffAdditional);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    attempts++;
                    backOffAdditional += 1000;
                }
            }
            // The result is not used; the outcome is carried in registrationStatus.
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // 1: registered, 2: already registered
            if (registrationStatus == 1)
                Toast.makeText(context, REGISTRATION_SUCCEEDED, Toast.LENGTH_LONG).show();
            else if(registrationStatus == 2)
                Toast.makeText(context, ALREADY_REGISTERED, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, REGISTRATION_FAILED, Toast.LENGTH_LONG).show();
            // Dismissing and clearing the flag here lets a new test or registration start.
            progress.dismiss();
            REGISTER_CONNECTION = false;
        }
    }

    private class TestConnectionInBackground extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            HttpTestConnectionRegister testAndroid = new HttpTestConnectionRegister(getAppVersion());
            // The response string is the whole result: onPostExecute treats "" as failure and
            // appends anything else to the success message.
            return testAndroid.getRequestTestConnection(url);
        }

        @Override
        protected void onPostExecute(String response) {

            // Runs only when the task was not cancelled; a cancel is handled by
            // DialogObject.onBackPressed instead.
            progress.dismiss();
            TEST_CONNECTION = false;
            if(response.equals(""))
                Toast.makeText(context, CONNECTION_TEST_NOT_OK, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, CONNECTION_TEST_OK + response, Toast.LENGTH_LONG).show();
        }
    }
}
