/*
 * Sets up process-wide state when the app starts: a static handle to the application context, the
 * one hidden-message Database every screen reaches through mDatabase, a run-time screen-off
 * receiver that feeds the PIN lock, and an observer on the phone's SMS store.
 */
package tool.sms.secret.boxes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.intents.SmsContentObserver;
import tool.sms.secret.boxes.utilities.Database;

/**
 * The app's Application: holds the hidden database and registers what a manifest can't.
 */
public class KeepSafeApplication extends Application {

	/**
	 * Set in onCreate, so getContext returns null only before the application has been created.
	 */
	private static Context sContext;

	/** Opened on the same file and version as SmsProvider's. */
	public Database mDatabase;

	public static Context getContext() {
		return sContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
		mDatabase = new Database(this, "keepsafeDatabase", null, 1);
		// Screen-off is only delivered to receivers registered at run time.
		registerReceiver(new ScreenReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
				new SmsContentObserver(this, new Handler()));
	}
}
