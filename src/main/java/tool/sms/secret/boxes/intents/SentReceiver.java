/*
 * Records the outcome of a send from the broadcast's result code: OK sets the row's status to 0,
 * any other code sets 128 so PhoneStateReceiver resends it later, and a toast then reports the
 * outcome.
 */
package tool.sms.secret.boxes.intents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import tool.sms.secret.boxes.KeepSafeApplication;

public class SentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeepSafeApplication app = (KeepSafeApplication) context.getApplicationContext();
		String message = "UNKNOWN";
		long id = intent.getLongExtra("_id", -1);
		// A missing '_id' extra yields -1, which skips the database and leaves the toast at
		// UNKNOWN.
		if (id > -1) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				app.mDatabase.setSmsStatus(id, 0);
				message = "Sent successfully";
				break;
			default:
				// 128 queues the message for a retry once the network is back
				app.mDatabase.setSmsStatus(id, 128);
				message = "Send failed, will retry when network is back";
				break;
			}
		}
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

}
