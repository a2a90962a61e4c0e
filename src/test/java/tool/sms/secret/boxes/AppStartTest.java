/*
 * Checks start-up: the launcher opens the PIN screen and the application has published its
 * context, and a thread list that resumes after a screen-off broadcast hands over to
 * PasswordActivity instead of loading.
 */
package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tool.sms.secret.boxes.views.sms.ThreadViewActivity;

public class AppStartTest extends HostedApp {

	@Test
	public void startsToThePinScreenAndLocksAfterScreenOff() throws Exception {
		Activity first = launch();
		assertTrue(first instanceof PasswordActivity);
		assertSame(app, KeepSafeApplication.getContext());

		ActivityController<ThreadViewActivity> list = Robolectric.buildActivity(ThreadViewActivity.class).setup();
		list.pause();
		// The setup's own resume started nothing, since setUpHost left the screen marked on.
		assertNull(nextStarted());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Runs the main looper so the broadcast reaches the receiver before the resume.
		idle();
		list.resume();
		assertEquals(PasswordActivity.class.getName(), nextStarted());
	}
}
