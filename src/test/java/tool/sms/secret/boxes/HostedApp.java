/*
 * Base for the Robolectric tests: before each test it installs Host, resets the screen flag and
 * takes the KeepSafeApplication. Its helpers launch activities, pump the main looper, read started
 * activities, seed the phone SMS store, the hidden Database and contacts, and build and deliver
 * incoming SMS broadcasts in the form the radio hands them over.
 */
package tool.sms.secret.boxes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.stubs.Host;

/** The app as its manifest joins it, in Robolectric with the host's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {

	protected KeepSafeApplication app;

	@Before
	public void setUpHost() {
		Host.install();
		// The flag is static, so a screen-off left by an earlier test would otherwise lock the
		// next one's screens.
		ScreenReceiver.wasScreenOn = true;
		app = (KeepSafeApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity that the manifest names, as a launcher does. */
	protected Activity launch() throws Exception {
		// Resolves the launcher through the package manager, so the test follows the manifest
		// rather than naming an activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until background work makes the condition hold, 10 s at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 passes of 50 ms, so 10 s; each pass idles first so results posted from background
		// threads reach the main thread.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		// Fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
	}

	protected static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The class name of the next activity started, or null. */
	protected String nextStarted() {
		Intent next = nextStartedIntent();
		return next == null ? null : next.getComponent().getClassName();
	}

	protected Intent nextStartedIntent() {
		// Consumes the intent from Robolectric's record, so each started activity is seen once.
		return shadowOf(app).getNextStartedActivity();
	}

	protected Uri phoneSms(String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		// No thread_id is given, so the store assigns one; threadOf reads it back.
		return app.getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	protected long hiddenSms(long thread, String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put("thread_id", thread);
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		values.put("read", 0);
		values.put("status", -1);
		// Stored unread so tests can see a conversation mark it read; the returned id is what
		// getSMS takes.
		return app.mDatabase.writeSMStoDB(values);
	}

	protected void contact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
		values.put(ContactsContract.PhoneLookup.NUMBER, number);
		app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
	}

	/** An SMS-DELIVER PDU, as the radio hands it over: no SMSC, 7-bit text. */
	protected static byte[] pdu(String address, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(0x04);
		// This length counts address digits, not bytes.
		pdu.write(address.length());
		pdu.write(0x81);
		// Digits go two per byte with the second in the high nibble, and an odd count pads with F;
		// 5551234 gives 55, 15, 32, F4.
		for (int i = 0; i < address.length(); i += 2)
			pdu.write((i + 1 < address.length() ? address.charAt(i + 1) - '0' : 0xF) << 4 | address.charAt(i) - '0');
		pdu.writeBytes(new byte[] { 0, 0, 0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0 });
		// This length counts characters, each packed into 7 bits.
		pdu.write(text.length());
		int bits = 0;
		int septets = 0;
		// Packs 7 bits per character, low bits first, writing each full byte; h (0x68) then i
		// (0x69) give E8, then the leftover 34.
		for (char c : text.toCharArray()) {
			septets |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>= 8)
				pdu.write(septets & 0xFF);
		}
		// Writes the last, partial byte.
		if (bits > 0)
			pdu.write(septets);
		return pdu.toByteArray();
	}

	/** Delivers an SMS as the phone does, and tells whether a lower-priority receiver still got it. */
	protected boolean receive(String address, String text) {
		// An array, so the anonymous receiver can set it.
		final boolean[] passedOn = { false };
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority 0 places it after higher-priority receivers of the ordered broadcast; if one of
		// them aborts, this one never runs.
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0] = true;
			}
		}, filter);
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(address, text) }).putExtra("format", "3gpp"), null);
		// Runs the looper so the ordered delivery finishes before the flag is read.
		idle();
		return passedOn[0];
	}

	/** The notification that SmsReceiver posts. */
	protected Notification posted() {
		// Looks up the notification posted with id 1.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}
}
