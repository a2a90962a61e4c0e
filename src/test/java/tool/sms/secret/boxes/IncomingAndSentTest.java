/*
 * Feeds SMS into the app through HostedApp's helpers, then checks the hidden store in
 * app.mDatabase and the posted notification. Incoming tests first seed thread 7 for 5551234 with
 * hiddenSms, which makes that number hidden. The resend test marks a row with status 128 and fires
 * PHONE_STATE. It then plays SmsManager result codes back through the recorded sent PendingIntent
 * and reads the outcome from toasts and status counts.
 */
package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tool.sms.secret.boxes.utilities.SmsProvider;

public class IncomingAndSentTest extends HostedApp {

	/**
	 * Action of the sent-result broadcast. When it is broadcast bare at the end of the resend
	 * test, with no SmsManager result behind it, the app must show the UNKNOWN toast.
	 */
	static final String SENT_ACTION = "tool.sms.secret.boxes.views.sms.conversationviewactivity.SENT_SMS_ACTION";

	@Test
	public void smsFromAHiddenNumberIsStoredInItsThreadKeptFromOtherAppsAndNotified() {
		contact("Alice", "5551234");
		// The received message must join this seeded thread, which is why the thread then holds 2
		// rows.
		hiddenSms(7, "5551234", "earlier", 2, 1000);
		assertFalse(receive("5551234", "Hidden hello"));
		Cursor thread = app.mDatabase.getThread(7);
		assertEquals(2, thread.getCount());
		thread.moveToLast();
		assertEquals("Hidden hello", thread.getString(thread.getColumnIndex("body")));
		// Type 1 marks a received row, unlike the seeded type 2. Person "1" is the _id
		// ContactsStore gives its first inserted contact, Alice, so the contact lookup filled it
		// in.
		assertEquals(1, thread.getInt(thread.getColumnIndex("type")));
		assertEquals("1", thread.getString(thread.getColumnIndex("person")));
		thread.close();

		Notification notification = posted();
		assertEquals(app.getString(R.string.notification_inbound_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notification_inbound_msg), notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(PasswordActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void smsFromAnyOtherNumberIsLeftAlone() {
		hiddenSms(7, "5551234", "earlier", 2, 1000);
		assertTrue(receive("5550000", "Public hello"));
		// -1 means the number is not in the hidden store, and posted() gives null because nothing
		// was notified.
		assertEquals(-1, app.mDatabase.isAddressInHiddenSMS("5550000"));
		assertNull(posted());
	}

	@Test
	public void phoneStateResendsTheFirstFailedMessageAndTheSentResultSetsItsStatus() throws Exception {
		hiddenSms(7, "5551234", "sent fine", 2, 1000);
		long failed = hiddenSms(7, "5551234", "try again", 2, 2000);
		// Only the second row carries 128, so the resend must pick "try again" and not "sent
		// fine".
		app.mDatabase.setSmsStatus(failed, 128);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		idle();
		SmsManager sms = SmsManager.getDefault();
		assertEquals("try again", shadowOf(sms).getLastSentTextMessageParams().getText());
		PendingIntent sent = shadowOf(sms).getLastSentTextMessageParams().getSentIntent();
		// The row _id rides on the sent intent, which is how the result broadcast knows which row
		// to update.
		assertEquals(failed, shadowOf(sent).getSavedIntent().getLongExtra("_id", -1));

		// No service leaves the row at 128 for a later retry. RESULT_OK then clears it, so the
		// count goes from 1 to 0.
		sent.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		idle();
		assertEquals("Send failed, will retry when network is back", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.mDatabase.getSMSByStatus(128).getCount());
		sent.send(app, Activity.RESULT_OK, null);
		idle();
		assertEquals("Sent successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.mDatabase.getSMSByStatus(128).getCount());

		app.sendBroadcast(new Intent(SENT_ACTION));
		idle();
		assertEquals("UNKNOWN", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChangeInThePhoneStoreLogsTheNewestSentMessage() {
		phoneSms("5551234", "older sent", 2, 1000);
		phoneSms("5551234", "newest sent", 2, 2000);
		idle();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMS"))
			logged |= item.msg.equals("SMS SEND BODY= newest sent");
		assertTrue(logged);
	}

	@Test
	public void providerReturnsTheInsertedRowsInTheOrderAskedFor() {
		ContentValues values = new ContentValues();
		values.put(SmsProvider.Columns.USER_NAME, "Alice");
		values.put(SmsProvider.Columns.MESSAGE, "older");
		values.put(SmsProvider.Columns.TIMESTAMP, 1000);
		app.getContentResolver().insert(SmsProvider.Columns.CONTENT_URI, values);
		// The same ContentValues is reused, so the second row keeps USER_NAME Alice and only
		// MESSAGE and TIMESTAMP change.
		values.put(SmsProvider.Columns.MESSAGE, "kept");
		values.put(SmsProvider.Columns.TIMESTAMP, 2000);
		app.getContentResolver().insert(SmsProvider.Columns.CONTENT_URI, values);
		// Rows go in through CONTENT_URI but are read through SMS_CONTENT_URI. With TIMESTAMP
		// DESC, "kept" at 2000 comes before "older" at 1000.
		Cursor rows = app.getContentResolver().query(SmsProvider.Columns.SMS_CONTENT_URI, null, null, null,
				SmsProvider.Columns.TIMESTAMP + " DESC");
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals("kept", rows.getString(rows.getColumnIndex(SmsProvider.Columns.MESSAGE)));
		rows.close();
	}
}
