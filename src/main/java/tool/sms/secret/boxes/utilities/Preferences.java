/*
 * Wraps one private SharedPreferences file in static getters and setters for PIN, email,
 * notification, vibration, invitation and counter settings. Every method goes through
 * getPreferenceObject, which returns either the preferences object for reads or a fresh Editor for
 * writes, and the caller casts the result to the matching type. Each public setter commits
 * synchronously and returns commit's result, except the int counter writes routed through
 * setKeyInt, which drop it. A value is read back by its getter only under the identical string
 * key, so both sides must spell it the same.
 */
package tool.sms.secret.boxes.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import tool.sms.secret.boxes.KeepSafeApplication;

public class Preferences {
	
	/**
	 * Returns the email address stored in the settings
	 */
	public static String getFinalEmail(Context context) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Passing false selects the read object, and null comes back when no email has been
		// stored.
		return prefs.getString("preference-email-final", null);
	}
	
	/* setTemporaryPIN
	 * Stores a temporary PIN.
	 * Returns true if the PIN has been set successfully.
	 */
	public static boolean setTemporaryPIN(Context context, String PIN) {
		// Passing true yields a new Editor, and the change reaches storage and later readers only
		// when commit runs below.
		SharedPreferences.Editor savePIN = (SharedPreferences.Editor)getPreferenceObject(context, true);
		savePIN.putString("preference-pin-temporary", PIN);
		return savePIN.commit();
	}
	
	/* getTemporaryPIN
	 * Returns the stored temporary PIN, or null if none is set.
	 */
	public static String getTemporaryPIN(Context context) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		return prefs.getString("preference-pin-temporary", null);
	}
	
	/* clearTempPIN
	 * Removes the stored temporary PIN.
	 * Returns true if the change has been committed successfully.
	 */
	public static boolean clearTempPIN(Context context) {
		SharedPreferences.Editor savePIN = (SharedPreferences.Editor)getPreferenceObject(context, true);
		// Removing the key makes getTemporaryPIN fall back to its null default again.
		savePIN.remove("preference-pin-temporary");
		return savePIN.commit();
	}

	/**
	 * Writes a key separate from the temporary PIN, so setting the final PIN leaves any temporary
	 * PIN in place until clearTempPIN removes it. Returns commit's result.
	 */
	public static boolean setFinalPIN(Context context, String PIN) {
		SharedPreferences.Editor savePIN = (SharedPreferences.Editor)getPreferenceObject(context, true);
		savePIN.putString("preference-pin-final", PIN);
		
		return savePIN.commit();
	}
	
	public static String getFinalPIN(Context context) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Null when no final PIN has been committed, and sendEmailPinReminder mails whatever this
		// returns.
		return prefs.getString("preference-pin-final", null);
	}
		
	public static boolean setFinalEmail(Context context, String email) {
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		// Writes the same key that getFinalEmail and getServerEmail read, so both see the new
		// address after a successful commit.
		ed.putString("preference-email-final", email);
		return ed.commit();
	}
	
	public static boolean isVibrateSet(Context context) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Defaults to true, so vibration counts as on until setVibrate stores false.
		return prefs.getBoolean("preferences-vibrate-set", true);
	}
	
	public static boolean setVibrate(Context context, boolean vibrate) {
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		ed.putBoolean("preferences-vibrate-set", vibrate);
		return ed.commit();
	}
	
	
	/**
	 * Marks a given thread_id as already being invited to join KEEPSAFE
	 * @param thread_id  the thread_id to be marked as invited
	 * @return true if the change has been committed successfully
	 */
	public static boolean setInvitedThread(Context context, long thread_id) {
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		// Each thread gets its own boolean key built from its id, for example thread 42 is stored
		// as invited-thread-42. Only true is ever written here, and no method in this class
		// removes these keys.
		ed.putBoolean("invited-thread-"+thread_id, true);
		return ed.commit();
	}
	
	
	
	/**
	 * Checks if a given thread_id has already been invited to join KEEPSAFE
	 * @param thread_id the thread_id to be checked
	 * @return true if thread_id has already been marked as invited
	 */
	public static boolean hasInvitedThread(Context context, long thread_id) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Falls back to false, so any id never passed to setInvitedThread reads as not invited.
		return prefs.getBoolean("invited-thread-"+thread_id, false);
	}
	
	public static boolean setShownRegistration(Context context, boolean shown) {
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		ed.putBoolean("preferences-registration-shown", shown);
		return ed.commit();
	}
		
	public static String getServerEmail(Context context) {
		// Delegates to getFinalEmail, so both return the same stored value, or null if unset.
		return getFinalEmail(context);
	}
	
	public static boolean setPromptPasswordWhenHiding(Context context, boolean promptPassword) {
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		ed.putBoolean("preference-password-hiding", promptPassword);
		return ed.commit();
	}
	
	
	public static void setOpenCounter(Context context, int ct) {
	    // Goes through setKeyInt, so whether the commit succeeded is not reported to the caller.
	    setKeyInt(context, "openCounter", ct);
	}

	// decrement the open counter, resetting it to 5 once it runs out
	public static void decOpenCounter(Context context) {
	    // An unset counter reads as -1. Trace: with nothing stored, -1 is not above zero, so the
	    // counter becomes 5. Later calls store 4, 3, 2, 1 and 0, and the call after 0 stores 5
	    // again, a cycle of six calls.
	    int ct = ((SharedPreferences) getPreferenceObject(context, false)).getInt("openCounter", -1);
	    if (ct > 0) {
	        setKeyInt(context, "openCounter", ct - 1);
	    } else {
	        setOpenCounter(context, 5);
	    }
	}
	
	
	/*
	 * To check if a custom notification is set or not
	 */
	public static boolean isCustomNotificationSet(Context context){
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// False until setIsCustomNotification stores true.
		return prefs.getBoolean("is-custom-notification-set", false);
	}
	
	
	public static boolean setIsCustomNotification(Context context, boolean isCustomNotification){
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		ed.putBoolean("is-custom-notification-set", isCustomNotification);
		return ed.commit();
	}
	
	
	
	/*
	 * To get the message notification
	 */
	public static String getMessageNotification(Context context){
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Null when no message has been saved.
		return prefs.getString("message-notification", null);
	}
	
	
	/*
	 * To set the message notification
	 */
	public static boolean setMessageNotification(Context context, String message){
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		ed.putString("message-notification", message);
		return ed.commit();
	}
	
	
	private static void setKeyInt(Context context, String key, int val) {
	    SharedPreferences.Editor edit = (SharedPreferences.Editor)getPreferenceObject(context, true);
	    edit.putInt(key, val);
	    // The boolean result of commit is discarded, unlike in the public setters.
	    edit.commit();
	}

	/**
	 * Returns an Editor when edit is true and the SharedPreferences itself when false, typed as
	 * Object so one helper serves both cases. Callers must cast to the type that matches the flag,
	 * or a ClassCastException follows. The application context is cast to KeepSafeApplication, so
	 * the call throws if another Application class is running. Both branches open the same file in
	 * private mode, so every key in this class shares one store.
	 */
	private static Object getPreferenceObject(Context context, boolean edit){
		KeepSafeApplication app = (KeepSafeApplication)context.getApplicationContext();
		return (edit) ? app.getSharedPreferences("com.keepsafe.preferences", Context.MODE_PRIVATE).edit() : app.getSharedPreferences("com.keepsafe.preferences", Context.MODE_PRIVATE);
	}
	
	public static String getDynamicConfigJson(Context context) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Returns the stored text unparsed, or null if absent.
		return prefs.getString("dynamic-config", null);
	}
	
	public static int getFirstSmsHiddenCtr(Context context) {
		SharedPreferences prefs = (SharedPreferences) getPreferenceObject(context, false);
		// Reads 0 when the counter was never stored.
		return prefs.getInt("firstSmsHiddenCtr", 0);
	}

	public static boolean setFirstSmsHiddenCtr(Context context, int ctr) {
		SharedPreferences.Editor ed = (SharedPreferences.Editor)getPreferenceObject(context, true);
		ed.putInt("firstSmsHiddenCtr", ctr);
		
		return ed.commit();
	}
}
