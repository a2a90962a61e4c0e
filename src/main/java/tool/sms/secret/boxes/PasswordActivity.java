/*
 * Gates the app behind a numeric PIN kept in Preferences. The keypad buttons append digits to
 * mEntry, and Next hands the text to onNext, which either checks it against the final PIN through
 * unlock or runs the two-entry choosing flow, with the temporary PIN holding the first entry until
 * the second arrives. showHeader reads the same preferences to title each step, so it must run
 * after every change to them. Forgot PIN mails a reminder off the main thread.
 */
package tool.sms.secret.boxes;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import javax.mail.MessagingException;

import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.utilities.Utilities;
import tool.sms.secret.boxes.views.RegistrationActivity;
import tool.sms.secret.boxes.views.sms.ThreadViewActivity;

/**
 * The PIN screen. With no final PIN, or with the "isResetting" extra from Settings, it has a new
 * PIN typed twice; otherwise it unlocks the app. The keypad types: the entry refuses touch.
 */
public class PasswordActivity extends Activity {

	private TextView mHeader;
	private EditText mEntry;
	private TextView mNotification;
	private boolean mIsResetting;

	/**
	 * True while no final PIN exists or Settings asked for a reset; onCreate, showHeader and
	 * onNext all branch on it, and it is read fresh from preferences each time.
	 */
	private boolean isChoosingPin() {
		return mIsResetting || Preferences.getFinalPIN(this) == null;
	}

	private void showHeader() {
		if (!isChoosingPin())
			mHeader.setText(R.string.lockpassword_confirm_your_pin_header);
		else if (Preferences.getTemporaryPIN(this) == null)
			mHeader.setText(R.string.lockpassword_choose_your_new_pin_header);
		else
			mHeader.setText(R.string.lockpassword_confirm_your_new_pin_header);
	}

	private void onNext() {
		String pin = mEntry.getText().toString();
		// The entry is cleared before any branch, so a wrong PIN, an empty press or a first entry
		// all leave a blank field for the next try.
		mEntry.setText("");
		if (pin.length() == 0)
			return;
		if (!isChoosingPin()) {
			unlock(pin);
			return;
		}
		// Example: a first Next with 1234 stores it as temporary; a second Next with 1234 makes it
		// final, while 1243 clears the temporary PIN, shows the mismatch note, and showHeader
		// turns the title back to choosing.
		String temporary = Preferences.getTemporaryPIN(this);
		if (temporary == null) {
			Preferences.setTemporaryPIN(this, pin);
			mNotification.setText("");
		} else if (temporary.equals(pin)) {
			Preferences.setFinalPIN(this, pin);
			Preferences.clearTempPIN(this);
			// Settings gets its screen back; a first run goes on to the PIN reminder's registration.
			if (!mIsResetting)
				startActivity(new Intent(this, RegistrationActivity.class));
			finish();
			return;
		} else {
			Preferences.clearTempPIN(this);
			mNotification.setText(R.string.lockpassword_confirm_pins_dont_match);
		}
		showHeader();
	}

	/**
	 * A wrong PIN only clears the entry. Utilities.showPasswordActivity opens this screen without
	 * history over the screen that was locked, so finishing returns there; any other start goes on
	 * to the hidden threads.
	 */
	private void unlock(String pin) {
		if (!pin.equals(Preferences.getFinalPIN(this)))
			return;
		// Set before finish so the screen resumed beneath sees the lock lifted and does not open
		// this screen again.
		ScreenReceiver.wasScreenOn = true;
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) == 0)
			startActivity(new Intent(this, ThreadViewActivity.class));
		finish();
	}

	public void forgotPin(View view) {
		final String email = Preferences.getFinalEmail(this);
		if (email == null) {
			mNotification.setText(getString(R.string.pin_reminder_no_reminder_setup_line1) + "\n"
					+ getString(R.string.pin_reminder_no_reminder_setup_line2));
			return;
		}
		mNotification.setText(R.string.retrieving_pin);
		// doInBackground sends the reminder off the main thread; onPostExecute runs back on the
		// main thread, where the notification view may be set.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Utilities.sendEmailPinReminder(getApplicationContext(), email);
					return true;
				} catch (MessagingException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				mNotification.setText(sent ? R.string.pin_sent : R.string.unable_retrieve_pin);
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_pin);
		mHeader = (TextView) findViewById(R.id.headerText);
		mEntry = (EditText) findViewById(R.id.password_entry);
		mNotification = (TextView) findViewById(R.id.pin_notification);
		mIsResetting = getIntent().getBooleanExtra("isResetting", false);

		// The index of each id in this array is the digit it types, so the order must stay zero to
		// nine.
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
				R.id.seven, R.id.eight, R.id.nine };
		for (int digit = 0; digit < keys.length; digit++) {
			// A fresh final String on each pass, so each listener appends its own digit.
			final String key = Integer.toString(digit);
			findViewById(keys[digit]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mEntry.append(key);
				}
			});
		}
		findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mEntry.setText("");
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onNext();
			}
		});

		if (isChoosingPin()) {
			// A new PIN always starts from its first entry; Forgot PIN only serves an unlock.
			Preferences.clearTempPIN(this);
			findViewById(R.id.button1).setVisibility(View.GONE);
		}
		showHeader();
	}
}
