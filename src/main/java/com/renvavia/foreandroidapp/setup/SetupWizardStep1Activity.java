package com.renvavia.foreandroidapp.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renvavia.foreandroidapp.R;
import com.renvavia.foreandroidapp.SettingsActivity;

/**
 * Activity in the first stage of the setup wizard
 * Show the setup video
 */
@SuppressLint("NewApi")
public class SetupWizardStep1Activity extends Activity implements View.OnClickListener, View.OnTouchListener{


	/**
	 * youtube video id for the default video
	 */
	private static final String YOUTUBE_VIDEO_ID = "oGbJlPQjS9w";
	/**
	 * youtube settings for the play
	 */
	private static final String YOUTUBE_VIDEO_SETTINGS = "?autoplay=1&vq=small&controls=2&showinfo=0&rel=0&modestbranding=1";
	/**
	 * youtube default url for displaying the video
	 */
	private static final String YOUTUBE_EMBED =	"http://www.youtube.com/embed/";
	/**
	 * string parameter when open a video with Youtube Application
	 */
	private static final String YOUTUBE_APPLICATION_INSERT_PARAMETER = "vnd.youtube:";
	/**
	 * application package name in order to show that the Youtube application is already installed
	 */
	private static final String YOUTUBE_APPLICATION_PACKAGE_NAME = "com.google.android.youtube";
	/**
	 * empty url when it is necessary to stop loading the old video,
	 * such as when Youtube application is installed
	 */
	private final static String EMPTY = "about:blank";
	/**
	 * Activity used to show the Google Play services error dialog
	 * Context used for the Google Play services check and the toast
	 */
	public static Activity activity;
	Context context;
	/**
	 * Toast Message in case the device is not supported
	 */
	private String TOAST_MESSAGE;
	/**
	 * webView object for view video
	 */
	WebView video;
	
	private FrameLayout mCustomViewContainer;
	/**
	 * Callback to notify when the fullscreen video view is hidden
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private ScrollView mContentView;
	private View mCustomView;
	
	private boolean videoFullscreen;
	private boolean youtubeAppInstalled;
	private MyWebChromeClient mWebChromeClient=null;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_wizard_step1);
		context = getApplicationContext();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		//set the default ringtone as default settings
		String uriString = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		// Both ringtone preferences are reset to the system default notification sound every time
		// this activity is created.
		editor.putString("pref_notification_ringtone", uriString);
		editor.putString("pref_alarm_ringtone",uriString);
		editor.commit();

		TOAST_MESSAGE = getResources().getString(R.string.device_not_supported);

		activity = this;
		// context starts as the application context for the preference writes and is then set to
		// the activity. Both activity and context must be set before checkPlayServices, which
		// reads them for the dialog and the toast.
		context = this;
		//check if Google services are available
		checkPlayServices();
		
		videoFullscreen = false;
		
		// handle the click from custom next button
		Button next = (Button) findViewById(R.id.setup_wizard_step1_next_button);
		next.setOnClickListener(this);
		video = (WebView) findViewById(R.id.setup_wizard_video_web_view);
		video.getSettings().setJavaScriptEnabled(true);
		video.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebChromeClient = new MyWebChromeClient();
		video.setWebChromeClient(mWebChromeClient);
		video.setOnTouchListener(this);
		video.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// With the YouTube app installed, touches open the app, so a failed embed load is
				// replaced by a blank page.
				if(youtubeAppInstalled){
					view.loadUrl(EMPTY);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
		// Reloaded on every resume, so the video restarts after returning from step 2 (which loads
		// the blank page) or from the YouTube app. The install check is repeated for the same
		// reason.
		video.loadUrl(YOUTUBE_EMBED+YOUTUBE_VIDEO_ID+YOUTUBE_VIDEO_SETTINGS);
		youtubeAppInstalled =isYoutubeAppInstalled();
	}
	
	/**
	 * handle back press: leave the fullscreen video or go back in the video history
	 */
	@Override
	public void onBackPressed(){
		// The player's own control can also leave fullscreen, so the flag is read from the screen.
		videoFullscreen = mCustomViewContainer!=null;
		if(mCustomViewContainer!=null){
			mWebChromeClient.onHideCustomView();
		}else if(video.canGoBack()){
			video.goBack();
		}
		// After a fullscreen video the press only restores the normal layout. The flag is then
		// cleared so the next press reaches the activity.
		if(!videoFullscreen){
			super.onBackPressed();
		}
		videoFullscreen = false;
	}
	
	/**
	 * Returns true unless the package lookup throws NameNotFoundException.
	 */
	private boolean isYoutubeAppInstalled(){ 
		boolean installed = true;
		PackageManager pm = getApplicationContext().getPackageManager(); 
		try { 
			pm.getPackageInfo(YOUTUBE_APPLICATION_PACKAGE_NAME, PackageManager.GET_ACTIVITIES); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			installed = false;
		} 
		return installed; 
	}

	private class MyWebChromeClient extends WebChromeClient{
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {


			// A second fullscreen request while one is shown is declined at once through its
			// callback, so only one custom view exists.
			if(mCustomView != null)
			{
				callback.onCustomViewHidden();
				return;
			}

			mContentView = (ScrollView) findViewById(R.id.setup1_scroll_layout);
			mContentView.setVisibility(View.GONE);

			mCustomViewContainer = new FrameLayout(SetupWizardStep1Activity.this);
			mCustomViewContainer.setLayoutParams(LayoutParameters);
			mCustomViewContainer.setBackgroundResource(android.R.color.black);
			view.setLayoutParams(LayoutParameters);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
			// setContentView replaces the whole layout with the black container, so
			// onHideCustomView must set the scroll view back as the content.
			setContentView(mCustomViewContainer);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().hide();
			videoFullscreen = true;
		}
		/*To navigate the video back to normal screen on devices*/
		@Override
		public void onHideCustomView() {
			// Called by the WebView and by onBackPressed. It returns early when no custom view is
			// shown, so repeat calls do nothing.
			if(mCustomView == null)
				return;

			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);		
			mCustomView = null;		
			mCustomViewContainer.setVisibility(View.GONE);
			// The callback is told only after the view is detached, so the WebView can take back
			// inline playback.
			mCustomViewCallback.onCustomViewHidden();		
			mContentView.setVisibility(View.VISIBLE);
			setContentView(mContentView);
			mCustomViewContainer = null;

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().show();

		}
	}

	/**
	 * When the Youtube application is installed, a touch on the video opens it there
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId()==R.id.setup_wizard_video_web_view){
			// Only ACTION_DOWN with the app installed opens the video there and consumes the
			// event. Otherwise false lets the WebView handle the touch.
			if(event.getAction() == MotionEvent.ACTION_DOWN &&
					youtubeAppInstalled){
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(YOUTUBE_APPLICATION_INSERT_PARAMETER + YOUTUBE_VIDEO_ID));
				startActivity(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Handle on click in Step1 Activity
	 * The next button opens the second step and stops the video
	 * @param v - the clicked view
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_wizard_step1_next_button:{
			Intent step2 = new Intent(this, SetupWizardStep2Activity.class);
			startActivity(step2);
			// The blank page stops playback while step 2 is shown. onResume reloads the video.
			video.loadUrl(EMPTY);
			break;
		}
		default:
			break;
		}
	}

	private boolean checkPlayServices(){
		boolean response = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(resultCode != ConnectionResult.SUCCESS){
			// A user-recoverable error shows the Play services dialog. Any other failure shows a
			// toast and closes the activity.
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 
						SettingsActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}else{
				Toast.makeText(context, TOAST_MESSAGE, Toast.LENGTH_LONG).show();
				finish();
			}
			response = false;
		}
		return response;
	}
}
