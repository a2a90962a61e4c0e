/*
 * Presses PasswordActivity's keypad in its three modes. With no PIN stored, it asks for a PIN
 * twice and then opens RegistrationActivity. With a PIN stored, it unlocks into
 * ThreadViewActivity, and with the isResetting extra it replaces the PIN and just finishes. PIN
 * state lives in Preferences: a temporary PIN holds the first entry and a final PIN holds the
 * confirmed one, so tests set or read it there. ScreenReceiver.wasScreenOn is a static flag that
 * the unlock test sets before launch and checks after. The forgot-PIN test reads the mail that
 * MailServer stores.
 */
package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.smtp.server.SMTPServer;

import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.stubs.MailServer;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.views.RegistrationActivity;
import tool.sms.secret.boxes.views.sms.ThreadViewActivity;

public class PinTest extends HostedApp {

	/**
	 * Indexed by digit value, so enter maps '2' through '2' - '0' = 2 to R.id.two.
	 */
	private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
			R.id.six, R.id.seven, R.id.eight, R.id.nine };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * pin must hold only the characters 0 to 9; any other character indexes outside KEYS. next is
	 * pressed after the digits to submit the entry.
	 */
	private static void enter(Activity pinScreen, String pin) {
		for (char digit : pin.toCharArray())
			press(pinScreen, KEYS[digit - '0']);
		press(pinScreen, R.id.next);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunRefusesAnEmptyEntryAndAMismatchThenKeepsTheConfirmedPin() throws Exception {
		Activity pin = launch();
		assertEquals(app.getString(R.string.lockpassword_choose_your_new_pin_header), text(pin, R.id.headerText));
		// An empty entry is refused before anything is kept, so no temporary PIN exists yet.
		press(pin, R.id.next);
		assertNull(Preferences.getTemporaryPIN(app));

		enter(pin, "1234");
		assertEquals(app.getString(R.string.lockpassword_confirm_your_new_pin_header), text(pin, R.id.headerText));
		// 4321 does not match 1234, so the screen drops back to the choose header. The next 2580
		// then counts as a fresh first entry, not as a confirmation.
		enter(pin, "4321");
		assertEquals(app.getString(R.string.lockpassword_confirm_pins_dont_match), text(pin, R.id.pin_notification));
		assertEquals(app.getString(R.string.lockpassword_choose_your_new_pin_header), text(pin, R.id.headerText));
		assertNull(Preferences.getFinalPIN(app));

		enter(pin, "2580");
		enter(pin, "2580");
		assertEquals("2580", Preferences.getFinalPIN(app));
		// Confirming moves the PIN to the final slot and clears the temporary one.
		assertNull(Preferences.getTemporaryPIN(app));
		assertEquals(RegistrationActivity.class.getName(), nextStarted());
		assertTrue(pin.isFinishing());
	}

	@Test
	public void unlockRefusesAWrongPinAndReturnsToALockedScreen() throws Exception {
		Preferences.setFinalPIN(app, "2580");
		// The flag is cleared before launch so the test can see the right PIN, and only it, set
		// the flag back to true.
		ScreenReceiver.wasScreenOn = false;
		Activity pin = launch();
		assertEquals(app.getString(R.string.lockpassword_confirm_your_pin_header), text(pin, R.id.headerText));
		enter(pin, "1111");
		// A wrong PIN empties the entry field and leaves the screen open and the flag false.
		assertEquals("", text(pin, R.id.password_entry));
		assertFalse(pin.isFinishing());
		assertFalse(ScreenReceiver.wasScreenOn);
		enter(pin, "2580");
		assertTrue(ScreenReceiver.wasScreenOn);
		assertEquals(ThreadViewActivity.class.getName(), nextStarted());
		assertTrue(pin.isFinishing());

		// Over a screen locked after screen-off, the right PIN returns to that screen.
		ScreenReceiver.wasScreenOn = false;
		// Setting up ThreadViewActivity with the flag false makes it start the PIN screen.
		// nextStartedIntent hands that start to the next line.
		Robolectric.buildActivity(ThreadViewActivity.class).setup();
		Activity over = Robolectric.buildActivity(PasswordActivity.class, nextStartedIntent()).setup().get();
		enter(over, "2580");
		assertTrue(over.isFinishing());
		// Over a locked screen, the right PIN finishes and starts nothing, unlike the plain launch
		// above, which opened ThreadViewActivity.
		assertNull(nextStarted());
	}

	@Test
	public void changePinStoresTheNewPinAndReturnsToSettings() {
		Preferences.setFinalPIN(app, "2580");
		// isResetting shows the same choose header as first run, but on success no
		// RegistrationActivity follows.
		Activity pin = Robolectric.buildActivity(PasswordActivity.class,
				new Intent(app, PasswordActivity.class).putExtra("isResetting", true)).setup().get();
		assertEquals(app.getString(R.string.lockpassword_choose_your_new_pin_header), text(pin, R.id.headerText));
		enter(pin, "7777");
		enter(pin, "7777");
		assertEquals("7777", Preferences.getFinalPIN(app));
		assertTrue(pin.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void forgotPinMailsThePinToTheRegisteredAddress() throws Exception {
		Preferences.setFinalPIN(app, "2580");
		Preferences.setFinalEmail(app, "owner@example.com");
		File mailbox = folder.newFolder();
		// The server takes the port and account from the app's own smtp settings; MailServer
		// refuses AUTH with any other user or password.
		SMTPServer server = MailServer.start(Integer.parseInt(app.getString(R.string.smtp_port)),
				app.getString(R.string.smtp_user), app.getString(R.string.smtp_password), mailbox);
		try {
			Activity pin = launch();
			press(pin, R.id.button1);
			// The send has not finished when press returns, so waitFor polls until the text moves
			// off retrieving_pin.
			waitFor(() -> !text(pin, R.id.pin_notification).equals(app.getString(R.string.retrieving_pin)));
			assertEquals(app.getString(R.string.pin_sent), text(pin, R.id.pin_notification));
		} finally {
			// Stopped in finally so the port is freed even when an assertion above fails.
			server.stop();
		}
		File[] mails = mailbox.listFiles();
		// MailServer keeps one N.eml file per accepted mail, so exactly one file means one mail.
		assertEquals(1, mails.length);
		String mail = new String(Files.readAllBytes(mails[0].toPath()));
		assertTrue(mail.contains("To: owner@example.com"));
		assertTrue(mail.contains("<b>2580</b>"));
	}

	@Test
	public void forgotPinWithoutARegisteredAddressSaysSo() throws Exception {
		Preferences.setFinalPIN(app, "2580");
		Activity pin = launch();
		press(pin, R.id.button1);
		// With no email registered, the PIN screen shows the no-reminder text instead of sending.
		assertTrue(text(pin, R.id.pin_notification).startsWith(app.getString(R.string.pin_reminder_no_reminder_setup_line1)));
	}

	@Test
	public void registrationKeepsAValidAddressAndRefusesAnInvalidOne() {
		RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
		EditText email = (EditText) registration.findViewById(R.id.registration_email);
		// An invalid address gets the failure toast, keeps the screen open and stores nothing.
		email.setText("not an address");
		registration.register(null);
		assertEquals(app.getString(R.string.registration_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(registration.isFinishing());
		assertNull(Preferences.getFinalEmail(app));

		email.setText("owner@example.com");
		registration.register(null);
		assertEquals("owner@example.com", Preferences.getFinalEmail(app));
		// From first run, a valid address continues to ThreadViewActivity. SettingsTest shows that
		// the same call reached from settings only finishes.
		assertEquals(ThreadViewActivity.class.getName(), nextStarted());
		assertTrue(registration.isFinishing());
	}
}
