package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

import tool.sms.secret.boxes.views.SettingsActivity;
import tool.sms.secret.boxes.views.help.SendSupportEmailActivity;
import tool.sms.secret.boxes.views.sms.ConversationViewActivity;
import tool.sms.secret.boxes.views.sms.PublicThreadViewActivity;
import tool.sms.secret.boxes.views.sms.PublicTutorialViewActivity;
import tool.sms.secret.boxes.views.sms.ThreadViewActivity;

public class HiddenThreadsTest extends HostedApp {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// Passes no recycled view, so each call inflates and binds a fresh row for that position.
		return list.getAdapter().getView(position, null, list);
	}

	private ConversationViewActivity open(long thread, boolean isPublic) {
		// The two extras are the ones ThreadViewActivity sets on a row click.
		Intent intent = new Intent(app, ConversationViewActivity.class).putExtra("thread_id", thread).putExtra("isPublic", isPublic);
		return Robolectric.buildActivity(ConversationViewActivity.class, intent).setup().get();
	}

	/**
	 * Presses the positive button of the newest dialog and lets the main looper run what it posts.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private int count(Cursor cursor) {
		// Closes the cursor after counting, so a query can be counted inline.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void listShowsHiddenThreadsNewestFirstByTheirLastMessageAndOpensOne() {
		contact("Alice", "5551234");
		// Thread 7 has messages at 1000 and 3000 and thread 9 one at 2000, so thread 7 leads with
		// its later message.
		hiddenSms(7, "5551234", "first words", 1, 1000);
		hiddenSms(9, "5559999", "other thread", 1, 2000);
		// Alice's number written another way; row 0 still shows Alice, so the contact lookup must
		// match this form.
		hiddenSms(7, "+1 555-1234", "last words", 2, 3000);
		ThreadViewActivity threads = Robolectric.setupActivity(ThreadViewActivity.class);
		ListView list = threads.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alice", text(row(list, 0), R.id.thread_from));
		assertEquals("last words", text(row(list, 0), R.id.thread_body));
		// No contact has this number, so the raw address shows.
		assertEquals("5559999", text(row(list, 1), R.id.thread_from));
		assertEquals(View.GONE, threads.findViewById(R.id.sms_thread_start_message).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent opened = nextStartedIntent();
		assertEquals(ConversationViewActivity.class.getName(), opened.getComponent().getClassName());
		// The row's id carries the thread id, not the position.
		assertEquals(7L, opened.getLongExtra("thread_id", -1));
		assertFalse(opened.getBooleanExtra("isPublic", true));
	}

	@Test
	public void emptyListSaysHowToStartAndItsButtonsOpenTheOtherScreens() {
		ThreadViewActivity threads = Robolectric.setupActivity(ThreadViewActivity.class);
		// With no threads the start message shows in place of the list.
		assertEquals(View.VISIBLE, threads.findViewById(R.id.sms_thread_start_message).getVisibility());
		press(threads, R.id.smsAddConversation);
		assertEquals(PublicThreadViewActivity.class.getName(), nextStarted());
		shadowOf(threads).clickMenuItem(R.id.tutorial);
		assertEquals(PublicTutorialViewActivity.class.getName(), nextStarted());
		shadowOf(threads).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), nextStarted());
		shadowOf(threads).clickMenuItem(R.id.send_feedback);
		assertEquals(SendSupportEmailActivity.class.getName(), nextStarted());
	}

	@Test
	public void firstHideMovesTheConversationIntoTheHiddenDatabaseAndShowsTheTutorial() throws Exception {
		Uri hello = phoneSms("5551234", "hello", 1, 1000);
		// A different number, so a separate thread that must stay in the phone store.
		phoneSms("5550000", "stays on the phone", 1, 1500);
		phoneSms("5551234", "bye", 2, 2000);
		long thread = threadOf(hello);
		PublicThreadViewActivity phone = Robolectric.setupActivity(PublicThreadViewActivity.class);
		// The phone list loads in the background; wait until its adapter is set.
		waitFor(() -> phone.getListAdapter() != null);
		ListView list = phone.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Two threads, newest first: 5551234 leads with bye at 2000.
		assertEquals("bye", text(row(list, 0), R.id.thread_body));

		shadowOf(list).performItemClick(0);
		confirm();
		waitFor(phone::isFinishing);
		// The whole thread moved: two messages in the hidden store, none left in that phone
		// conversation, and only the other thread's message still in the phone store.
		assertEquals(2, count(app.mDatabase.getThread(thread)));
		assertEquals(0, count(app.getContentResolver().query(Uri.parse("content://sms/conversations/" + thread), null, null, null, null)));
		assertEquals(1, count(app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null)));

		Intent tutorial = nextStartedIntent();
		assertEquals(PublicTutorialViewActivity.class.getName(), tutorial.getComponent().getClassName());
		PublicTutorialViewActivity shown = Robolectric.buildActivity(PublicTutorialViewActivity.class, tutorial).setup().get();
		shown.finishThis(null);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void aHideThatEndsAfterTheScreenTurnedReleasesTheNewScreen() throws Exception {
		long thread = threadOf(phoneSms("5551234", "hello", 1, 1000));
		// Holds the hide's background work until runAll, so the activity can be recreated while it
		// is pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<PublicThreadViewActivity> phone = Robolectric.buildActivity(PublicThreadViewActivity.class).setup();
		waitFor(() -> phone.get().getListAdapter() != null);
		shadowOf(phone.get().getListView()).performItemClick(0);
		confirm();
		phone.recreate();
		// Deleted elsewhere meanwhile, so the hide finds no thread and the screen stays.
		app.getContentResolver().delete(Uri.parse("content://sms/conversations/" + thread), null, null);
		// The old instance's task ends only now; the new instance must still accept back.
		background.runAll();
		idle();
		phone.get().onBackPressed();
		assertTrue(phone.get().isFinishing());
	}

	private long threadOf(Uri message) {
		// Reads the inserted row back by the id at the end of its URI to learn the thread id the
		// store gave it.
		Cursor row = app.getContentResolver().query(Uri.parse("content://sms"), null, "_id = ?",
				new String[] { message.getLastPathSegment() }, null);
		row.moveToFirst();
		long thread = row.getLong(row.getColumnIndex("thread_id"));
		row.close();
		return thread;
	}

	@Test
	public void hiddenConversationShowsMeAndTheContactAndIsMarkedRead() {
		contact("Alice", "5551234");
		// hiddenSms stores read as 0; opening the conversation must set every message to 1.
		hiddenSms(7, "5551234", "are you there?", 1, 1000);
		hiddenSms(7, "5551234", "yes", 2, 2000);
		ConversationViewActivity conversation = open(7, false);
		ListView list = conversation.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Type 1 rows name the contact, type 2 rows show Me.
		assertEquals("Alice", text(row(list, 0), R.id.msg_from));
		assertEquals("are you there?", text(row(list, 0), R.id.msg_body));
		assertEquals("Me", text(row(list, 1), R.id.msg_from));
		assertEquals("Alice", text(conversation.getWindow().getDecorView(), R.id.sms_thread_view_header));
		Cursor thread = app.mDatabase.getThread(7);
		while (thread.moveToNext())
			assertEquals(1, thread.getInt(thread.getColumnIndex("read")));
		thread.close();
	}

	@Test
	public void replySendsAndStoresTheMessageAndRefusesEmptyText() {
		hiddenSms(7, "5551234", "call me", 1, 1000);
		ConversationViewActivity conversation = open(7, false);
		EditText field = (EditText) conversation.findViewById(R.id.msgTextField);
		SmsManager sms = SmsManager.getDefault();
		// Whitespace only counts as empty: a toast and no send.
		field.setText("   ");
		conversation.doReply(null);
		assertEquals(app.getString(R.string.reply_send_all_field_required), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sms).getLastSentMultipartTextMessageParams());

		field.setText("on my way");
		conversation.doReply(null);
		TextMultipartParams sent = shadowOf(sms).getLastSentMultipartTextMessageParams();
		// Sent to the thread's address in a single part.
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals(Arrays.asList("on my way"), sent.getParts());
		Cursor stored = app.mDatabase.getThread(7);
		stored.moveToLast();
		assertEquals("on my way", stored.getString(stored.getColumnIndex("body")));
		// Stored last in the thread as type 2, and the sent intent carries that row's _id.
		assertEquals(2, stored.getInt(stored.getColumnIndex("type")));
		assertEquals(stored.getLong(stored.getColumnIndex("_id")),
				shadowOf(sent.getSentIntents().get(0)).getSavedIntent().getLongExtra("_id", -1));
		stored.close();
		assertEquals(2, conversation.getListAdapter().getCount());
		// The list grows by the reply, and the invite bar is animating.
		assertNotNull(conversation.findViewById(R.id.invite_bar).getAnimation());
	}

	@Test
	public void longPressDeletesAMessageAndAnEmptiedThreadCloses() {
		long first = hiddenSms(7, "5551234", "one", 1, 1000);
		hiddenSms(7, "5551234", "two", 1, 2000);
		ConversationViewActivity conversation = open(7, false);
		ListView list = conversation.getListView();
		// Long press on the first row with the adapter's id for it, then confirm the dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		confirm();
		assertEquals(0, count(app.mDatabase.getSMS(first)));
		assertEquals(1, conversation.getListAdapter().getCount());
		// One message is left, so the conversation stays open.
		assertFalse(conversation.isFinishing());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, conversation.getListAdapter().getItemId(0));
		confirm();
		// Deleting the last message closes the screen.
		assertTrue(conversation.isFinishing());
	}

	@Test
	public void unhidePutsTheMessagesBackInThePhoneStoreAndEmptiesTheHiddenThread() {
		hiddenSms(7, "5551234", "one", 1, 1000);
		hiddenSms(7, "5551234", "two", 2, 2000);
		ConversationViewActivity conversation = open(7, false);
		// Unhide finishes the screen at once.
		conversation.onUnhideThreadClick(null);
		assertTrue(conversation.isFinishing());
		assertEquals(0, count(app.mDatabase.getThread(7)));
		// Sorted by date so the two restored messages are checked in order, with address, body,
		// date and type unchanged.
		Cursor phone = app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date");
		assertEquals(2, phone.getCount());
		phone.moveToFirst();
		assertEquals("5551234", phone.getString(phone.getColumnIndex("address")));
		assertEquals("one", phone.getString(phone.getColumnIndex("body")));
		assertEquals(1000, phone.getLong(phone.getColumnIndex("date")));
		phone.moveToNext();
		assertEquals("two", phone.getString(phone.getColumnIndex("body")));
		assertEquals(2, phone.getInt(phone.getColumnIndex("type")));
		phone.close();
	}

	@Test
	public void phoneConversationShowsThatThreadFromTheSmsStore() {
		long thread = threadOf(phoneSms("5551234", "from the phone", 1, 1000));
		phoneSms("5550000", "another thread", 1, 2000);
		// isPublic true reads that thread from the phone store, so only its one message lists.
		ConversationViewActivity conversation = open(thread, true);
		ListView list = conversation.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// Rows of a phone conversation put the body in text2.
		assertEquals("from the phone", text(row(list, 0), android.R.id.text2));
		((EditText) conversation.findViewById(R.id.msgTextField)).setText("no number to send to");
		// A phone conversation refuses to send even non-empty text, with the same toast.
		conversation.doReply(null);
		assertEquals(app.getString(R.string.reply_send_all_field_required), ShadowToast.getTextOfLatestToast());
	}
}
