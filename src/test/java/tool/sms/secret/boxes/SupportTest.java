package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tool.sms.secret.boxes.stubs.HelpDesk;
import tool.sms.secret.boxes.views.RegistrationActivity;
import tool.sms.secret.boxes.views.help.SendSupportEmailActivity;

public class SupportTest extends HostedApp {

	/**
	 * Longer than 50 characters, so substring(0, 50) in the subject check is valid and shows the
	 * subject is cut to 50.
	 */
	private static final String PROBLEM = "My hidden messages do not show up after I unlock the app on my phone";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File tickets;
	private HttpServer desk;
	private SendSupportEmailActivity form;

	@Before
	public void openForm() throws Exception {
		tickets = folder.newFolder();
		desk = HelpDesk.start(new URL(app.getString(R.string.support_url)), tickets);
		form = Robolectric.setupActivity(SendSupportEmailActivity.class);
	}

	@After
	public void closeDesk() {
		desk.stop(0);
	}

	private void fill(String email, String problem) {
		((EditText) form.findViewById(R.id.help_from_field)).setText(email);
		((EditText) form.findViewById(R.id.help_problem_text)).setText(problem);
		press(form, R.id.help_send_button);
	}

	private String sendButton() {
		return ((Button) form.findViewById(R.id.help_send_button)).getText().toString();
	}

	@Test
	public void anEmptyProblemIsRefusedAndNothingIsSent() {
		fill("owner@example.com", "");
		// An empty problem turns its label red, shows a toast, leaves the button at button_send
		// and writes no ticket.
		assertEquals(Color.RED, ((TextView) form.findViewById(R.id.help_problem_label)).getCurrentTextColor());
		assertEquals("Please fill out all fields", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.button_send), sendButton());
		assertEquals(0, tickets.list().length);
	}

	@Test
	public void aFilledFormBecomesATicketAtTheHelpDesk() throws Exception {
		fill("owner@example.com", PROBLEM);
		// Posting runs past press, so the test waits for the form to finish before reading the
		// ticket.
		waitFor(form::isFinishing);
		assertEquals(app.getString(R.string.help_support_send_success), ShadowToast.getTextOfLatestToast());
		String ticket = new String(Files.readAllBytes(new File(tickets, "1.txt").toPath()));
		// HelpDesk writes each field as "name: value" plus a newline, so these checks match whole
		// lines.
		assertTrue(ticket.contains("X-Zendesk-Mobile-API: 1.0\n"));
		assertTrue(ticket.contains("email: owner@example.com\n"));
		assertTrue(ticket.contains("subject: " + PROBLEM.substring(0, 50) + "\n"));
		// The description is the problem text followed by a device-information block the app
		// appends.
		assertTrue(ticket.contains("description: " + PROBLEM + "\n\n\nPlease do not delete the following device information:"));
		assertTrue(ticket.contains("set_tags: model:"));
		assertTrue(ticket.contains(" app_name:KeepSMS os:android device-language:"));
	}

	@Test
	public void theRegisteredAddressFillsTheFormAndReachesTheHelpDesk() throws Exception {
		RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
		((EditText) registration.findViewById(R.id.registration_email)).setText("bea@example.org");
		registration.register(null);
		form = Robolectric.setupActivity(SendSupportEmailActivity.class);
		// A registered email prefills the from field, which is why this test fills only the
		// problem.
		assertEquals("bea@example.org", ((EditText) form.findViewById(R.id.help_from_field)).getText().toString());
		((EditText) form.findViewById(R.id.help_problem_text)).setText(PROBLEM);
		press(form, R.id.help_send_button);
		waitFor(form::isFinishing);
		String ticket = new String(Files.readAllBytes(new File(tickets, "1.txt").toPath()));
		assertTrue(ticket.contains("email: bea@example.org\n"));
	}

	@Test
	public void anUnreachableDeskOffersToSendAgain() throws Exception {
		// With the desk stopped the post fails, so the button becomes "Send again" and the form
		// stays open.
		desk.stop(0);
		fill("owner@example.com", PROBLEM);
		waitFor(() -> sendButton().equals("Send again"));
		assertEquals(app.getString(R.string.help_support_send_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
