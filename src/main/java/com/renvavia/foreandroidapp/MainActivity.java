/*
 * Hosts the app's web interface in a WebView once setup is done, and otherwise sends the user to
 * the setup wizard. onCreate configures the WebView, attaches three JavaScript bridges from
 * WebViewJavaScriptInterface, and checks Google Play Services before getting a
 * GoogleCloudMessaging instance. onResume loads the remote access URL, forced to https, whenever
 * SettingsActivity.NEW_REMOTE_ACCESS_URL is set; otherwise it opens the notification list if
 * GcmIntentService has posted one. The back key goes to the interface's goBackOneLevel, and a
 * console error about a missing goBack closes the activity through the static mainActivity
 * reference.
 */
package com.renvavia.foreandroidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renvavia.foreandroidapp.javascriptinterface.WebViewJavaScriptInterface;
import com.renvavia.foreandroidapp.setup.SetupWizardStep1Activity;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
	
	/**
	 * Set in onCreate before the first checkPlayServices call, which needs it for its toast.
	 */
	private String TOAST_MESSAGE;

	Context context;
	/**
	 * Static reference to the current instance, used by the WebChromeClient to finish it.
	 */
	public static Activity mainActivity;
	/**
	 * Null unless Play Services passed the check in onCreate; onStop closes it when it is set.
	 */
	public static GoogleCloudMessaging gcm;

	WebView webView1;
	WebViewJavaScriptInterface webViewJavaScriptInterface;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Until step 3's Finish stores false, the app opens the setup wizard instead.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsActivity.PREF_RUN_SETUP, true)) {
			startActivity(new Intent(this, SetupWizardStep1Activity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		
		context = getApplicationContext();
		mainActivity = this;
		// Forces onResume to load the remote access URL into the new WebView.
		SettingsActivity.NEW_REMOTE_ACCESS_URL = true;
		gcm = null;
				
		/*
		 * Initialize and set up WebView to include notification data.
		 */
		webView1 = (WebView) findViewById(R.id.webView1);
		
		@SuppressWarnings("deprecation")
		WebSettings webSettings = webView1.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The WebView does not save form data or passwords typed into the page.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		
		/*
		 * WebViewClient refuses pages with SSL errors. WebChromeClient closes
		 * the activity when the page has no goBack function.
		 */
		webView1.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate check fails.
				handler.cancel();
			}
		});
		
		webView1.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if(consoleMessage.message().contains("goBack is not defined")) {
					MainActivity.mainActivity.finish();
				}
				// Messages still reach the default handler after the check.
				return super.onConsoleMessage(consoleMessage);
			}
		});
				
		/*
		 * Adds the WebViewJavaScriptInterface to the WebView.
		 */
		webViewJavaScriptInterface = new WebViewJavaScriptInterface(webView1, context);
				
		// Each bridge object is exposed to page scripts under the given global name.
		webView1.addJavascriptInterface(
				webViewJavaScriptInterface.getMobileClearNotificationsInterface(), 
				"MobileNotificationsClearAll");
		webView1.addJavascriptInterface(
				webViewJavaScriptInterface.getMobileNotificationsListInterface(), 
				"MobileNotificationsOnLoad");
		webView1.addJavascriptInterface(
				webViewJavaScriptInterface.getMobileTopLevelInformation(), 
				"MobileGoBackHandler");
		
		/*
		 * Toast message displayed if Google Play Services is not available
		 * and the error cannot be resolved by the user.
		 */
		TOAST_MESSAGE = getResources().getString(R.string.device_not_supported);
		
		// Only a successful check yields a GCM instance; on failure gcm stays null.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		// Repeated on each resume; an unrecoverable result finishes the activity.
		checkPlayServices();
		
		if (SettingsActivity.NEW_REMOTE_ACCESS_URL) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			String remoteAccessUrl = prefs.getString("pref_remote_access_url", "");
			
			if (!remoteAccessUrl.contains("https://")) {
				remoteAccessUrl = "https://" + remoteAccessUrl.replaceFirst("^http://", "");
			}
			
			webView1.loadUrl(remoteAccessUrl);
			// Cleared so that later resumes keep the current page until the flag is set again.
			SettingsActivity.NEW_REMOTE_ACCESS_URL = false;
		} else if (GcmIntentService.NOTIFICATION_RECEIVED) {
			/*
			 * A notification was received while the remote access URL is unchanged,
			 * so open the notification list.
			 */
			webViewJavaScriptInterface.showNotificationsList();
		}
	}
	
    @Override
	public void onStop() {
    	super.onStop();
    	
    	if (gcm != null) {
    		gcm.close();
    	}
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @SuppressLint("Override")
    public void onBackPressed() {
    	// Replaces the default back behaviour, which would finish the activity, with the
    	// interface's goBackOneLevel.
    	webViewJavaScriptInterface.goBackOneLevel();
	}
	
    /*
     * Control screen orientation reactions to cover full screen.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Landscape hides the status bar and action bar; any other orientation restores both.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		
    		// getActionBar exists only from Honeycomb (API 11) on.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			getActionBar().hide();
    		}
    	} else {
    	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	    
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			getActionBar().show();
    		}
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		// Returning true makes the inflated menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item returns true; any other item gets the superclass result.
		boolean retVal = true;
		
		switch (item.getItemId()) {
			case R.id.settings_menu:
				launchSettingsActivity();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
	
	/**
	 * Calls settings menu.
	 */
	private void launchSettingsActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
			
	/**
	 * Checks device for Google Play Services. If not available an error dialog
	 * or a toast is displayed to the screen.
	 */
	@SuppressLint("ShowToast")
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors show the Play Services resolution dialog with SettingsActivity's
			// request code, and the activity stays open.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, SettingsActivity.PLAY_SERVICES_RESOLUTION_REQUEST)
					.show();
			} else {
				// Uses the application context and the string loaded in onCreate.
				Toast.makeText(context, TOAST_MESSAGE, Toast.LENGTH_LONG)
					.show();
				
				/*
				 * Close the application if Google Play isn't available.
				 */
				finish();
			}
			// Both failure paths return false, whether the dialog was shown or the activity was
			// finished.
			return false;
		}
		return true;
	}
}
