/*
 * Runs the last setup wizard screen, where the user enters a sender id, username and password and
 * registers the device. A register click builds the server URL from preferences, shows a progress
 * dialog and starts a background task. That task gets a GCM registration id and posts it with the
 * credentials. Its status then shows a check or a cross and, on success, saves the inputs and
 * enables the finish button. The finish button clears the setup flag, closes the two earlier
 * wizard screens and opens the main screen. Two flags, shared with the task and the dialog, allow
 * one registration at a time and block starts while the screen is stopped.
 */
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renvavia.foreandroidapp.MainActivity;
import com.renvavia.foreandroidapp.R;
import com.renvavia.foreandroidapp.crypto.Crypto;
import com.renvavia.foreandroidapp.httpconnection.HttpTestConnectionRegister;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SetupWizardStep3Activity extends Activity implements View.OnClickListener {
	
	/**
	 * Filled from string resources in onCreate and used as the progress dialog's title and
	 * message.
	 */
	private String REGISTRATION_PROCESS_TITLE;
	private String PROCESSING_MESSAGE;
	/**
	 * Created anew for each registration and closed by onPostExecute, by the back key or by
	 * onDestroy.
	 */
	private DialogObject progress;
	
	/**
	 * Set when a task starts and cleared by onPostExecute or by a back-press cancel; while it is
	 * true, register clicks do nothing.
	 */
	private boolean IS_CONNECTION_IN_PROGRESS;
	/**
	 * True between onResume and onStop, so a register click does nothing while the screen is not
	 * in the foreground.
	 */
	private boolean IS_ACTIVITY_RUNNING;
	
	Context context;
	
	Button finishButton;
    EditText senderIdEditText;
    EditText usernameEditText;
    EditText passwordEditText;
    CheckBox storePasswordCheckBox;
    ImageView resultMark;
    /**
     * Holds the latest task so that the dialog's back handler can cancel it.
     */
    RegisterInBackground registerInBackground;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard_step3);
	
        context = getApplicationContext();
        
        REGISTRATION_PROCESS_TITLE = getResources().getString(R.string.registration_process_title);
        PROCESSING_MESSAGE = getResources().getString(R.string.processing_message);
        
        IS_CONNECTION_IN_PROGRESS = false;
        
        Button registerButton = (Button) findViewById(R.id.setup_wizard_step3_register_button);
        registerButton.setOnClickListener(this);
	        
        Button previousButton = (Button) findViewById(R.id.setup_wizard_step3_previous_button);
        previousButton.setOnClickListener(this);
        
        finishButton = (Button) findViewById(R.id.setup_wizard_step3_finish_button);
        finishButton.setOnClickListener(this);
        
        storePasswordCheckBox = (CheckBox) findViewById(R.id.setup_wizard_step3_password_checkbox);
        
        resultMark = (ImageView) findViewById(R.id.setup_wizard_step3_mark);
        resultMark.setVisibility(View.GONE);
        
        senderIdEditText = (EditText) findViewById(R.id.setup_wizard_step3_sender_id_edittext);
        
        senderIdEditText.setText("YOUR_GCM_SENDER_ID");
        
        // Any edit to the sender id, username or password hides the result mark, so a shown check
        // or cross only describes the values that were sent.
        senderIdEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				resultMark.setVisibility(View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    	
        usernameEditText = (EditText) findViewById(R.id.setup_wizard_step3_username_edittext);
        usernameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				resultMark.setVisibility(View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    	
        passwordEditText = (EditText) findViewById(R.id.setup_wizard_step3_password_edittext);
        passwordEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				resultMark.setVisibility(View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_wizard_step3_register_button:
			registerButtonClick();
			break;
		case R.id.setup_wizard_step3_previous_button:
			finish();
			break;
		case R.id.setup_wizard_step3_finish_button:
			finishButtonClick();
		}
		
	}
	
	public void onResume() {
		IS_ACTIVITY_RUNNING = true;
		super.onResume();
	}
	
	public void onStop() {
		IS_ACTIVITY_RUNNING = false;
		super.onStop();
	}
	
	public void onDestroy() {
		// A registration still running reports to this screen, but its dialog can't outlive the
		// window.
		if (progress != null) {
			progress.dismiss();
		}
		super.onDestroy();
	}

	private void registerButtonClick() {
		
		// Blocks a second click while a task runs, and any click after onStop.
		if (!IS_CONNECTION_IN_PROGRESS && IS_ACTIVITY_RUNNING) {
			String username = usernameEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			String senderId = senderIdEditText.getText().toString();
			
			// A blank field ends the click silently, with no dialog and no task.
			if (username.equals("") || password.equals("") || senderId.equals("")) {
				return;
			}
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String url = preferences.getString("pref_remote_access_url", "");
			
			// If the url does not contain 'https://', prefix it in place of a plain 'http://'
			if (!url.contains("https://")) {
				url = "https://" + url.replaceFirst("^http://", "");
			}
			
			url += "/fore/PhoneRegistration?Command=registerAndroidDevice"; // append proper servlet name to url
			
			progress = new DialogObject(this);
			progress.setTitle(REGISTRATION_PROCESS_TITLE);
			progress.setMessage(PROCESSING_MESSAGE);
			progress.setCanceledOnTouchOutside(false);
			progress.show();
			
			// Set on the UI thread before execute, so a quick second click already sees it.
			IS_CONNECTION_IN_PROGRESS = true;
			registerInBackground = new RegisterInBackground();
			// The parameters are positional: doInBackground reads url, username, password and
			// sender id as params[0] to params[3].
			registerInBackground.execute(url, username, password, senderId);
		}
	}
	
	private void finishButtonClick() {
		final String PREF_RUN_SETUP = "pref_run_setup";
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes the cleared flag synchronously, before the screens are closed.
		editor.putBoolean(PREF_RUN_SETUP, false);
		editor.commit();
		
		// These static references are read directly, so both earlier screens must have set them
		// before finish is pressed.
		SetupWizardStep1Activity.activity.finish();
		SetupWizardStep2Activity.activity.finish();
		
		Intent intent = new Intent(SetupWizardStep3Activity.this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * Runs the registration off the UI thread and reports its status through one progress update,
	 * followed by onPostExecute.
	 */
	private class RegisterInBackground extends AsyncTask<String, Void, String> {

		/**
		 * Server status: 1 and 2 count as success and 3 as failure; any other value leaves the
		 * mark hidden.
		 */
		int registrationStatus;
		int connectionAttempts = 5;
		int backOff = 2000; // in milliseconds
		
		@Override
    	protected String doInBackground(String... params) {
			
			// Starts as failure, so if all five attempts throw, the red cross is still shown.
			registrationStatus = 3;
			
    		String regid = "";
    		int backOffFactor = 1000;
    		
    		int connectionAttempt = 0;
    		
    		// Retry only on connection errors until cancelled; any server answer ends the loop
    		while (connectionAttempt < connectionAttempts && !isCancelled()) {
    			
				try {
					if (MainActivity.gcm == null) {
						MainActivity.gcm = GoogleCloudMessaging.getInstance(context);
					}
					// The shared GCM instance is created on first use and then reused;
					// registration uses the sender id the user typed.
					regid = MainActivity.gcm.register(params[3]);
    				
    				HttpTestConnectionRegister httpTestConnectionRegister = new HttpTestConnectionRegister(getAppVersion());
					registrationStatus = httpTestConnectionRegister.postRequestRegistration(params[0], params[1], params[2], regid);
					break;
				} catch (IOException ex) {
					ex.printStackTrace();
					try {
						Thread.sleep(backOff + backOffFactor);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				backOffFactor += 1000;
				connectionAttempt ++;
			}
			
			// Hands the status to onProgressUpdate on the UI thread; AsyncTask does not deliver it
			// once the task is cancelled.
			publishProgress();
			return null;
    	}
		
    	/**
    	 * Runs on the UI thread, so the views can be changed here.
    	 */
    	protected void onProgressUpdate(Void... values) {
    		
			if (registrationStatus == 1 || registrationStatus == 2) {
				resultMark.setVisibility(View.VISIBLE);
				resultMark.setImageResource(R.drawable.green_checkmark);
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				
				String senderId = senderIdEditText.getText().toString();
				editor.putString("pref_sender_id", senderId);
				
				String username = usernameEditText.getText().toString();
				editor.putString("pref_username", username);
		
				// The password is stored only when the box is ticked, and only encrypted. If
				// Crypto throws, the stack trace is printed and the other values are still
				// committed without it.
				if (storePasswordCheckBox.isChecked()) {
					try {
						Crypto crypto = new Crypto(context);
						String password = passwordEditText.getText().toString();
						String encryptedPassword = crypto.encrypt(password);
						editor.putString("pref_password", encryptedPassword);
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
				}
				editor.commit();
				finishButton.setEnabled(true);
			} else if (registrationStatus == 3) {
				resultMark.setVisibility(View.VISIBLE);
				resultMark.setImageResource(R.drawable.red_cross_mark);
			}
    		super.onProgressUpdate(values);
    	}
		
    	@Override
    	protected void onPostExecute(String msg) {
    		super.onPostExecute(msg);
    		progress.dismiss();
    		
    		IS_CONNECTION_IN_PROGRESS = false;
    	}
	}
	
	/**
	 * Reads this app's versionCode for the HTTP helper; a failed package lookup becomes an
	 * unchecked exception.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager()
			                  .getPackageInfo(context.getPackageName(),
			                    0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Progress dialog whose back key cancels a running registration as well as closing the dialog.
	 */
	private class DialogObject extends ProgressDialog {

		public DialogObject(Context context) {
			super(context);
		}
		
		public void onBackPressed() {
			if (IS_CONNECTION_IN_PROGRESS) {
				// Cancelling skips onPostExecute, so the cross and the flag reset are done here;
				// super then closes the dialog, which is cancelable by default.
				registerInBackground.cancel(true);
				resultMark.setVisibility(View.VISIBLE);
				resultMark.setImageResource(R.drawable.red_cross_mark);
				IS_CONNECTION_IN_PROGRESS = false;
			}
			super.onBackPressed();
		}
		
	}
	
}
