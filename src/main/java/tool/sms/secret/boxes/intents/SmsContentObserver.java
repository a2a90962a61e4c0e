/*
 * Reacts to change notifications by reading the first row of the system sent-message store and
 * logging its protocol, thread id, status, address and body; nothing is written or returned.
 */
package tool.sms.secret.boxes.intents;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class SmsContentObserver extends ContentObserver {
	private ContentValues mValues = new ContentValues();
	private Handler mHandler;
	private Context mContext;

	public SmsContentObserver(Context context, Handler handler) {
		super(handler);
		mHandler = handler;
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		// With no projection, selection or sort order, the row read first follows the provider's
		// default order.
		Uri uri = Uri.parse("content://sms/sent");
		Cursor c = mContext.getContentResolver().query(uri, null, null, null,
				null);
		if (c != null && c.moveToNext()) {
			String protocol = c.getString(c.getColumnIndex("protocol"));
			Log.d("SMS", "SMS PROTOCOL = " + protocol);
			// A null protocol only adds a log line; the SMS SEND line and the field reads below
			// run in either case.
			if (protocol == null) {
				Log.d("SMS", "SMS RECIEVE");
			}
			Log.d("SMS", "SMS SEND");
			int sendId = c.getInt(c.getColumnIndex("thread_id"));
			int status = c.getInt(c.getColumnIndex("status"));
			Log.d("SMS", "STATUS = " + status);
			Log.d("SMS", "SMS SEND ID = " + sendId);

			String message = c.getString(c.getColumnIndex("body"));

			String address = c.getString(c.getColumnIndex("address"));
			Log.d("SMS", "SMS SEND ADDRESS= " + address);
			Log.d("SMS", "SMS SEND BODY= " + message);

		}
		if (c != null)
			c.close();
	}

}
