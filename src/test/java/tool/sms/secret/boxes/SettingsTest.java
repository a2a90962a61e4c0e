/*
 * Clicks SettingsActivity's list rows by position and checks their effects in Preferences and in
 * the notification a hidden incoming SMS posts. From the tests, rows 3, 4 and 5 are the
 * custom-notification switch, its text dialog and vibrate. These positions follow the preference
 * layout, so reordering it breaks the tests.
 */
package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.views.RegistrationActivity;
import tool.sms.secret.boxes.views.SettingsActivity;

public class SettingsTest extends HostedApp {

	private SettingsActivity settings;

	/** Taps the settings row at a position: 0 is the category, then change PIN, PIN reminder, ... */
	private void tap(int position) {
		// The idle before lets the list finish pending work so the row exists. The idle after lets
		// the click's started activity or dialog be recorded.
		idle();
		ListView list = settings.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void changePinAndPinReminderOpenTheirScreensAndRegistrationComesBack() {
		settings = Robolectric.setupActivity(SettingsActivity.class);
		tap(1);
		Intent change = nextStartedIntent();
		assertEquals(PasswordActivity.class.getName(), change.getComponent().getClassName());
		assertTrue(change.getBooleanExtra("isResetting", false));

		tap(2);
		Intent reminder = nextStartedIntent();
		assertEquals(RegistrationActivity.class.getName(), reminder.getComponent().getClassName());
		// Opened from settings, registration finishes without starting anything, unlike first run,
		// where it opens ThreadViewActivity.
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, reminder).setup().get();
		((EditText) registration.findViewById(R.id.registration_email)).setText("owner@example.com");
		registration.register(null);
		assertTrue(registration.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void customNotificationAndVibrateSetWhatAnIncomingSmsShows() {
		// Seeds 5551234 as hidden so that the receive below posts a notification.
		hiddenSms(7, "5551234", "earlier", 2, 1000);
		settings = Robolectric.setupActivity(SettingsActivity.class);
		tap(3);
		assertTrue(Preferences.isCustomNotificationSet(app));
		tap(4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(" Weather update ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		CheckBoxPreference vibrate = (CheckBoxPreference) settings.getListView().getAdapter().getItem(5);
		// Vibrate starts checked; one tap turns both the preference and the stored setting off.
		assertTrue(vibrate.isChecked());
		tap(5);
		assertFalse(Preferences.isVibrateSet(app));
		assertFalse(((CheckBoxPreference) settings.getListView().getAdapter().getItem(5)).isChecked());

		receive("5551234", "Secret");
		Notification notification = posted();
		assertEquals("Weather update", notification.extras.getString(Notification.EXTRA_TITLE));
		// With a custom notification, the text is empty and the vibrate default bit is cleared, so
		// nothing hints at the message.
		assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
	}
}
