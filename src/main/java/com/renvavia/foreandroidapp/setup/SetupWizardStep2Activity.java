package com.renvavia.foreandroidapp.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvavia.foreandroidapp.R;
import com.renvavia.foreandroidapp.httpconnection.HttpTestConnectionRegister;

/**
 * Activity in the second stage of the setup wizard
 * Type the remote access url and test connection
 * On test connection display error icon or good connection icon
 * If the connection is established, next button is enable
 * The remote access URL is saved in preferences settings
 */
public class SetupWizardStep2Activity extends Activity implements View.OnClickListener{

	Button nextButton;
	/**
	 * Flag to check asynchronous test connection in progress
	 * In case we have in progress asynchronous test connection and we press back button
	 * The connection will be cancelled and dialog will be hide
	 * (dialog is not canceled on touch outside)
	 */
	private boolean IS_CONNECTION_IN_PROGRESS;
	private boolean IS_ACTIVITY_RUNNING;
	/**
	 * Reference to the current activity
	 * Context in order to use for reading app version
	 * Connection test result image
	 * Remote access URL where the user should type
	 */
	public static Activity activity;
	Context context;
	ImageView resultMark;
	EditText remoteAccessURLEditText;
	/**
	 * Asynchronous task for test connection
	 * Progress dialog to display during test connection.
	 * Dialog can be canceled by user (on back pressed) in order to cancel the test connection
	 * Title and processing message for the dialog
	 */
	TestConnectionInBackground testConnectionInBackground;
	DialogObject progress;
	private String TEST_CONNECTION_TITLE;
	private String PROCESSING_MESSAGE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_wizard_step2);
		activity = this;
		context = getApplicationContext();
		IS_CONNECTION_IN_PROGRESS = false;
		TEST_CONNECTION_TITLE = getResources().getString( R.string.test_connection_process_title);
		PROCESSING_MESSAGE = getResources().getString(R.string.processing_message);
		
		Button testConnection = (Button) findViewById(R.id.setup_wizard_step2_test_connection_button);
		testConnection.setOnClickListener(this);
		Button previousButton = (Button) findViewById(R.id.setup_wizard_step2_previous_button);
		previousButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.setup_wizard_step2_next_button);
		resultMark = (ImageView) findViewById(R.id.setup_wizard_step2_mark);
		resultMark.setVisibility(View.GONE);
		nextButton.setOnClickListener(this);
		remoteAccessURLEditText = (EditText) findViewById(R.id.setup_wizard_step2_edittext);
		remoteAccessURLEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit hides the old result, because it no longer matches the URL.
				resultMark.setVisibility(View.GONE);
			}});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_wizard_step2_test_connection_button:{
			testConnectionButtonClick();
			break;
		}
		case R.id.setup_wizard_step2_previous_button:{
			finish();
			break;
		}
		case R.id.setup_wizard_step2_next_button:{
			nextButtonClick();
			break;
		}
		default:
			break;
		}
	}
	@Override
	public void onResume(){
		IS_ACTIVITY_RUNNING = true;
		super.onResume();
	}
	@Override
	public void onStop(){
		IS_ACTIVITY_RUNNING = false;
		super.onStop();
	}
	@Override
	public void onDestroy(){
		// A test still running reports to this screen, but its dialog can't outlive the window.
		if(progress != null){
			progress.dismiss();
		}
		super.onDestroy();
	}
	private void testConnectionButtonClick(){
		// Blocks a second test while one is running and any test while the activity is not in the
		// foreground. The running flag is set in onResume and cleared in onStop.
		if(!IS_CONNECTION_IN_PROGRESS && IS_ACTIVITY_RUNNING){
			//get text from remote access edittext
			String remoteAccessURL = remoteAccessURLEditText.getText().toString();
			if(!remoteAccessURL.equals("")){
				if(!remoteAccessURL.contains("https://")){
					remoteAccessURL = "https://" + remoteAccessURL.replaceFirst("^http://", "");
				}
				remoteAccessURL = remoteAccessURL + "/fore/PhoneRegistration?Command=version";

				progress = new DialogObject(this);
				progress.setTitle(TEST_CONNECTION_TITLE);
				progress.setMessage(PROCESSING_MESSAGE);
				progress.setCanceledOnTouchOutside(false);
				progress.show();
				IS_CONNECTION_IN_PROGRESS = true;
				testConnectionInBackground = new TestConnectionInBackground();
				testConnectionInBackground.execute(remoteAccessURL);
			}
		}
	}
	private void nextButtonClick(){
		Intent step3 = new Intent(this, SetupWizardStep3Activity.class);
		startActivity(step3);
	}
	private int getAppVersion(){
		try{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			return packageInfo.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			// Looks up the app's own package. The checked exception is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	private class DialogObject extends ProgressDialog{

		public DialogObject(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed(){
			// Once the task is cancelled, AsyncTask does not call onPostExecute. So this handler
			// must reset the flag itself and show the failure mark.
			if(IS_CONNECTION_IN_PROGRESS){
				testConnectionInBackground.cancel(true);
				resultMark.setVisibility(View.VISIBLE);
				resultMark.setImageResource(R.drawable.red_cross_mark);
				IS_CONNECTION_IN_PROGRESS = false;
			}
			super.onBackPressed();
		}
	}
	private class TestConnectionInBackground extends AsyncTask<String, Void, String>{
		String version;
		@Override
		protected String doInBackground( String... params) {

			version = null;
			HttpTestConnectionRegister httpTestConnectionRegister = new HttpTestConnectionRegister(getAppVersion());
			version = httpTestConnectionRegister.getRequestTestConnection(params[0]);
			// The result reaches the UI thread through onProgressUpdate, which reads the version
			// field. It is posted before onPostExecute, so the mark is set before the dialog is
			// dismissed.
			publishProgress();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values){
			// An empty version means the test failed. Any non-empty value counts as success.
			if(version.equals("")){
				resultMark.setVisibility(View.VISIBLE);
				resultMark.setImageResource(R.drawable.red_cross_mark);
			}else{
				resultMark.setVisibility(View.VISIBLE);
				resultMark.setImageResource(R.drawable.green_checkmark);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Saves the text exactly as typed, without the scheme or path added for the test.
				editor.putString("pref_remote_access_url", remoteAccessURLEditText.getText().toString());
				editor.commit();
				// Next is enabled only by a successful test. Later edits hide the mark but leave
				// the button enabled.
				nextButton.setEnabled(true);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			progress.dismiss();
			IS_CONNECTION_IN_PROGRESS = false;
		}
	}
}
