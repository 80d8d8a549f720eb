package com.renvavia.foreandroidapp.javascriptinterface;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.renvavia.foreandroidapp.GcmIntentService;
import com.renvavia.foreandroidapp.MainActivity;

/**
 * Bridges the app and the page in the WebView: the app runs page functions through javascript:
 * URLs, and the page calls the objects returned here.
 */
public class WebViewJavaScriptInterface {
	
	/**
	 * javascript function to handle go back if the top level is web page and we want the previous page without
	 * exiting the application
	 */
	private static final String JAVASCRIPT_GO_BACK_ONE_LEVEL = "javascript:goBack()";
	/**
	 * javascript function called from the application
	 * to force a refresh of the notifications in the web page
	 */
	private static final String JAVASCRIPT_HANDLE_NOTIFICATIONS = "javascript:handleNotifications()";
	/**
	 * if the web page has goBack function defined, the mobile version is run,
	 * else the mobile version called from web page is old.
	 */
	public static final String ON_BACK_PRESSED_IS_NOT_DEFINED = "goBack is not defined";
	/**
	 * mobile version registration text
	 * when the onLoad event is made from javascript, the mobile notifications are already received and all 
	 * of them will be cleared
	 */
	public static final String MOBILE_VIEW_ONLOAD = "MobileNotificationsOnLoad";
	
	public static final String MOBILE_IS_TOP_LEVEL_VIEW = "MobileGoBackHandler";
	/**
	 * mobile version registration text
	 * when the clearNotification event is made from javascript, the mobile notifications are already received and all 
	 * of them will be cleared
	 */
	public static final String MOBILE_NOTIFICATIONS_CLEAR_ALL = "MobileNotificationsClearAll";

	private WebView webView;
	private Context context;

	public WebViewJavaScriptInterface(WebView webView, Context context){
		this.webView = webView;
		this.context = context;
	}

	/**
	 * go one step back from the web page history
	 */
	public void goBackOneLevel(){
		// Runs goBack() in the page now loaded. If the page does not define it, nothing navigates.
		webView.loadUrl(JAVASCRIPT_GO_BACK_ONE_LEVEL);
	}
	
	/**
	 * when the notifications are received and there are not processed
	 * all old notifications will be deleted and the client will be notified that there are new notifications
	 */
	public void showNotificationsList(){
		// Cancelling first clears the flag before the page is asked to refresh its list.
		cancelAllNotifications();
		webView.loadUrl(JAVASCRIPT_HANDLE_NOTIFICATIONS);
	}
	
	/**
	 * called from the web page when all received notifications have been read
	 * remove all notifications in order to ensure that old notifications will not be displayed
	 */
	public  Object getMobileClearNotificationsInterface(){
		Object javascriptInterface = new Object(){
			@JavascriptInterface
			public void clearNotifications(){
				// Runs on a WebView background thread, not the UI thread, and resets the shared
				// received flag.
				cancelAllNotifications();
			}
		};
		return javascriptInterface;
	}
	
	/**
	 * the web page calls canGoBack to tell whether it can proceed to a previous page;
	 * if it cannot, the RemoteAccess is closed.
	 */
	public Object getMobileTopLevelInformation(){
		Object javascriptInterface = new Object(){
			@JavascriptInterface
			public void canGoBack(boolean topLevel){
				Log.d("TopLevel=", Boolean.toString(topLevel));
				// false finishes the main activity and leaves the app. true does nothing, so the
				// page keeps handling its own history.
				if(!topLevel){
					MainActivity.mainActivity.finish();
				}
			}
		};
		return javascriptInterface;
	}
	/**
	 * JavaScript from WebPage	
	 * Function called on load of the notification list page
	 * All received notifications are cleared and the web page is asked to refresh them on the UI thread
	 */
	public Object getMobileNotificationsListInterface() {
		Object javascriptInterface = new Object(){
			@JavascriptInterface
			public void onLoad(){
				// Methods called from page JavaScript run on a WebView background thread, but
				// loadUrl must run on the main thread, so the work is posted to the main looper.
				Handler handler = new Handler(context.getMainLooper());
				Runnable runnable = new Runnable() {
					public void run() {
						// check if the notification has been published (displayed on the mobile)
						if(GcmIntentService.NOTIFICATION_RECEIVED){
							cancelAllNotifications();
							webView.loadUrl(JAVASCRIPT_HANDLE_NOTIFICATIONS);
						}
					}
				};
				handler.post(runnable);
			}
		};
		return javascriptInterface;
	}
	/**
	 * cancel all received notifications from the device
	 * and reset the received notification flag
	 */
	private void cancelAllNotifications(){
		NotificationManager nMgr = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
		// Reset after cancelling, so a later onLoad does nothing until the flag is set true again.
		GcmIntentService.NOTIFICATION_RECEIVED = false;
	}
}
