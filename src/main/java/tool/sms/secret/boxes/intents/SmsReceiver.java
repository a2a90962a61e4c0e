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
	public void onReceive(Context context, Intent intent) {
		// Reassigned on every broadcast, because this receiver instance does not outlive one
		// onReceive call.
		mSharedDelegate = (KeepSafeApplication) context.getApplicationContext();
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
					long threadId = mSharedDelegate.mDatabase.isAddressInHiddenSMS(msgs[i].getOriginatingAddress());
					if (threadId >= 0) {
						// On an ordered broadcast this keeps lower-priority receivers, such as
						// other SMS apps, from getting the message.
						abortBroadcast();
						// Each PDU becomes its own row in the hidden thread.
						mSharedDelegate.mDatabase.writeSMStoDB(context, msgs[i], msgs[i].getMessageBody(), threadId);
						// Arrival time on the device, used as the notification timestamp.
						long when = System.currentTimeMillis();
						// Get the Android notification service
						NotificationManager nManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Set title and message based on user's preferences
						String notificationTitle;
						// set custom notification
						boolean isCustomNotificationTitle = Preferences.isCustomNotificationSet(KeepSafeApplication.getContext());
						if (isCustomNotificationTitle) {
							notificationTitle = Preferences.getMessageNotification(KeepSafeApplication.getContext());
						} else {
							notificationTitle = context.getString(R.string.notification_inbound_title);
						}
						String notificationMessage = context.getString(R.string.notification_inbound_msg);
						// A custom title comes with an empty body, so the notification text shows
						// nothing about the message.
						if (isCustomNotificationTitle)
							notificationMessage = "";

						Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.sms_system_notification).setTicker(notificationTitle)
								.setWhen(when).setContentTitle(notificationTitle).setContentText(notificationMessage).build();
						// Dismiss on tap and alert only once 0x10 / 0x08
						notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
						if (Preferences.isVibrateSet(mSharedDelegate)) {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
						// Request code 0 and flags 0 mean every notification shares the same
						// PendingIntent to PasswordActivity.
						Intent passwordIntent = new Intent(context, PasswordActivity.class);
						// Tapping the notification opens the password screen
						notification.contentIntent = PendingIntent.getActivity(context, 0, passwordIntent, 0);
						//1 as notification id may be insufficient
						nManager.notify(1, notification);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
