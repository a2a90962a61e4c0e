/*
 * Retries one failed send each time a broadcast arrives. It loads hidden messages whose status is
 * 128 and sends only the first through SmsManager. A PendingIntent carries that row's '_id' extra,
 * which SentReceiver reads to record success or failure. Later rows wait for later broadcasts.
 */
package tool.sms.secret.boxes.intents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;

import tool.sms.secret.boxes.KeepSafeApplication;

public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeepSafeApplication app = (KeepSafeApplication) context.getApplicationContext();
		// 128 marks messages whose sending failed and must be retried
		Cursor messages = app.mDatabase.getSMSByStatus(128);
		
		if (messages != null && messages.moveToFirst()) {
			String mesg = messages.getString(messages.getColumnIndex("body"));
			String tel = messages.getString(messages.getColumnIndex("address"));
			long msgId = messages.getLong(messages.getColumnIndex("_id"));
			Intent in = new Intent("tool.sms.secret.boxes.views.sms.conversationviewactivity.SENT_SMS_ACTION");
			in.putExtra("_id", msgId);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
			// its extra with the newest id.
			PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
			SmsManager.getDefault().sendTextMessage(tel, null, mesg, sentIntent, null);
		}
		if (messages != null)
			messages.close();

	}

}
