package tool.sms.secret.boxes.intents;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import tool.sms.secret.boxes.KeepSafeApplication;
import tool.sms.secret.boxes.PasswordActivity;
import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.utilities.Preferences;

public class SmsReceiver extends BroadcastReceiver {
	
	/**
	 * Static, so the count survives across receiver instances; Android creates a new receiver
	 * object for each broadcast.
	 */
	public static int mStateChanged = 0;
	KeepSafeApplication mSharedDelegate = null;

	@Override
	public void onReceive(Context arg0, Intent intent) {
		// Reassigned on every broadcast, because this receiver instance does not outlive one
		// onReceive call.
		mSharedDelegate = (KeepSafeApplication) arg0.getApplicationContext();
		mStateChanged++;

		//handling sms messages
		SmsMessage[] msgs = null;

		// Get the data (SMS data) bound to intent
		Bundle bundle = intent.getExtras();
		try {
			Object[] pdusObj = null;
			// If the Bundle object is valid
			if (bundle != null) {
				// One byte array per PDU; a long message arrives as several PDUs, and each is
				// handled separately below.
				pdusObj = (Object[]) bundle.get("pdus");
				// If the Array of SMS objects is valid
				// Set message(s)
				if (pdusObj != null && pdusObj.length > 0) {
					msgs = new SmsMessage[pdusObj.length];
				}
				// For every SMS message received
				for (int i = 0; i < msgs.length; i++) {
					// Convert Object array
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					// Only messages from a hidden thread are intercepted
					Long threadId = mSharedDelegate.mDatabase.isAddressInHiddenSMS(msgs[i].getOriginatingAddress());
					if (threadId >= 0) {
						// On an ordered broadcast this keeps lower-priority receivers, such as
						// other SMS apps, from getting the message.
						abortBroadcast();
						// Each PDU becomes its own row in the hidden thread.
						mSharedDelegate.mDatabase.writeSMStoDB(arg0, msgs[i], msgs[i].getMessageBody(), threadId);
						// Arrival time on the device, used as the notification timestamp.
						Long when = System.currentTimeMillis();
						// Get the Android notification service
						NotificationManager nManager = (NotificationManager) arg0
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Set title and message based on user's preferences
						String notidicationTitle;
						// set custom notification
						boolean isCustomNotificationTitle = Preferences.isCustomNotificationSet(KeepSafeApplication.getContext());
						if (isCustomNotificationTitle) {
							notidicationTitle = Preferences.getMessageNotification(KeepSafeApplication.getContext());
						} else {
							notidicationTitle = arg0.getString(R.string.notification_inbound_title);
						}
						String notifcationMesg = arg0.getString(R.string.notification_inbound_msg);
						// A custom title comes with an empty body, so the notification text shows
						// nothing about the message.
						if (isCustomNotificationTitle)
							notifcationMesg = "";

						Notification mNotification = new Notification.Builder(arg0).setSmallIcon(R.drawable.sms_system_notification).setTicker(notidicationTitle)
								.setWhen(when).setContentTitle(notidicationTitle).setContentText(notifcationMesg).build();
						// Dismiss on tap and alert only once 0x10 / 0x08
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
						if (Preferences.isVibrateSet(mSharedDelegate)) {
							mNotification.defaults |= Notification.DEFAULT_VIBRATE;
						}
						// Request code 0 and flags 0 mean every notification shares the same
						// PendingIntent to PasswordActivity.
						Intent intento = new Intent(arg0, PasswordActivity.class);
						// Tapping the notification opens the password screen
						mNotification.contentIntent = PendingIntent.getActivity(arg0, 0, intento, 0);
						//1 as notification id may be insufficient
						nManager.notify(1, mNotification);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
