/*
 * Turns incoming cloud messages into system notifications. onHandleIntent sorts each message by
 * its type: send errors and server deletions are only logged, while data messages go to the Bundle
 * overload of sendNotification once setup is finished. That overload copies the extras into a
 * Notification through getNotificationData, picks icon, vibration, light and sound from shared
 * preferences by the message type, stamps the time from the message, and posts it. It also sets
 * the static NOTIFICATION_RECEIVED flag, which MainActivity reads on resume to open the
 * notification list.
 */
package com.renvavia.foreandroidapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GcmIntentService extends IntentService {
	/**
	 * Notification keys.
	 */
  	final String DATA = "data";
  	/**
  	 * Bundle keys read from a data message; any missing key falls back to an empty string in
  	 * getNotificationData.
  	 */
  	final String DESCRIPTION = "description";
  	final String LOCATION = "location";
  	final String TEXT = "text";
  	final String TYPE = "type";
  	final String DATE = "date";
  	final String TIME = "time";
  	/**
  	 * Type value that selects the alert icon and the alarm preferences; every other type,
  	 * including an empty one, uses the notification preferences.
  	 */
  	final String ALARM = "alarm";
  	
  	/**
  	 * Default notification LED colors and patterns.
  	 */
  	final int lightColor = 0x2E90F4;
  	/**
  	 * One blink cycle: the LED is on for 300 ms, then off for 1000 ms.
  	 */
  	final int lightOnMS = 300;
  	final int lightOffMS = 1000;
  	/**
  	 * Android vibrate pattern: wait 0 ms, vibrate 500 ms, pause 300 ms, vibrate 500 ms.
  	 */
  	final long[] vibratePattern = {0, 500, 300, 500};
  	
  	/**
  	 * Notification time pattern matcher.
  	 */
  	private static final String TIME_PATTERN = "[0-9]?[0-9]";
  	
  	/**
  	 * Set true when a data notification is posted; MainActivity.onResume checks it to open the
  	 * notification list.
  	 */
  	public static boolean NOTIFICATION_RECEIVED = false;
  	/**
  	 * Id for the next posted notification; it is advanced after each post and kept within 0..999.
  	 */
  	public static int NOTIFICATION_ID = 1;
  	public static final String ON_NOTIFICATION_CLICK = "onNotificationClick";
    public static final String SEND_ERROR = "Send error.";
    public static final String DELETE = "Deleted messages on server.";

    private static final String TAG = "Message:";

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        Log.d(TAG, extras.toString());

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Classifies the message as a send error, a server deletion or an ordinary message.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(SEND_ERROR);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(DELETE);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // pref_run_setup defaults to true, so data messages are dropped until it is stored
                // as false.
                if (!prefs.getBoolean("pref_run_setup", true)) {
                	sendNotification(extras);
                }
            }
        }
        // Reached after every branch, including empty extras and unrecognised types, so the
        // wakeful intent is completed for each message.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
  	/**
  	 * Logs the given message.
  	 */
    private void sendNotification(String msg) {
    	Log.i(TAG, msg);
    }
    
    /**
     * Builds a Notification from the extras; dateTime joins date and time with a space, so date
     * "3/4" and time "7:45" give "3/4 7:45", and two missing fields give a single space.
     */
    private Notification getNotificationData(Bundle extras) {
    	Notification notification = new Notification();
    	
    	/*
    	 * Default to empty strings instead of null.
    	 */
    	notification.setDescription(extras.getString(DESCRIPTION, ""));
    	notification.setLocation(extras.getString(LOCATION, ""));
    	notification.setDateTime(extras.getString(DATE, "") + " " + extras.getString(TIME, ""));
    	notification.setType(extras.getString(TYPE, ""));
    	notification.setText(extras.getString(TEXT, ""));
    	
    	return notification;
    }
    
    private void sendNotification(Bundle extras) {
    	Notification notification = getNotificationData(extras);
    	
		Intent intent = new Intent();
		
		// Tapping opens MainActivity; CLEAR_TOP removes any activities above an existing
		// MainActivity in the task.
		intent.setClass(this, MainActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		NOTIFICATION_RECEIVED = true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
		// Request code 0 and the same target intent make every notification share one
		// PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        
		/*
		 * Set notification light colors and in app sound, vibrate status
		 */
		if (notification.getType().equals(ALARM)) {
			mBuilder.setSmallIcon(R.drawable.alert);
			
			if (prefs.getBoolean("pref_vibrate_alarm", false)) {
				mBuilder.setVibrate(vibratePattern);
			}
			
			if (prefs.getBoolean("pref_light_alarm", false)) {
				mBuilder.setLights(lightColor, lightOnMS, lightOffMS);
			}
			
			/*
			 * Set notification sound, if it exists.
			 */
			String prefSound = prefs.getString("pref_alarm_ringtone", "");
			
			// An empty preference means no ringtone was chosen, so no sound is set.
			if (!prefSound.equals("")) {
				Uri sound = Uri.parse(prefSound);
				mBuilder.setSound(sound);
			}
		} else {
			mBuilder.setSmallIcon(R.drawable.warning);
			
			if (prefs.getBoolean("pref_vibrate_notification", false)) {
				mBuilder.setVibrate(vibratePattern);
			}
			
			if (prefs.getBoolean("pref_light_notification", false)) {
				mBuilder.setLights(lightColor, lightOnMS, lightOffMS);
			}
			
			/*
			 * Set notification sound, if it exists.
			 */
			String prefSound = prefs.getString("pref_notification_ringtone", "");
			
			if (!prefSound.equals("")) {
				Uri sound = Uri.parse(prefSound);
				mBuilder.setSound(sound);
			}
		}

		/*
		 * Set the notification time from the hour and minute in the message's time field.
		 */
		Pattern pattern = Pattern.compile(TIME_PATTERN);
		// TIME_PATTERN takes one or two digits per find, so "7:45" yields hour 7 and then minute
		// 45; a number that is not found stays 0.
		Matcher matcher = pattern.matcher(extras.getString(TIME, ""));
		
		int hour = 0;
		int minute = 0;
		
		if (matcher.find()) {
			hour = Integer.parseInt(matcher.group());
		}
		
		if (matcher.find()) {
			minute = Integer.parseInt(matcher.group());
		}
		
		// Starts from the current date and time, so only the hour and minute change; seconds and
		// milliseconds stay those of the moment of posting.
		Date date = new Date();
		
		date.setHours(hour);
		date.setMinutes(minute);
		
		mBuilder.setWhen(date.getTime());
		
        mBuilder.setContentTitle(notification.getDescription());
        
		// With no location, the date and time fill the body text instead.
		if (notification.getLocation().equals("")) {
			mBuilder.setStyle(new NotificationCompat.BigTextStyle()
			        .bigText(notification.getDateTime()));
			mBuilder.setContentText(notification.getDateTime());
		} else {	
	        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
	        		.bigText(notification.getLocation()));
	        mBuilder.setContentText(notification.getLocation());
		}
        
        // Auto-cancel dismisses the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // Wraps from 999 to (999 + 1) % 1000 = 0, so ids cycle through 0..999, and a new
        // notification whose id is still on screen replaces the old one.
        NOTIFICATION_ID = (NOTIFICATION_ID + 1) % 1000;
    }
}
