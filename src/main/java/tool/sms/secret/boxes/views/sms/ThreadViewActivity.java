/*
 * Lists the hidden conversations from the application's Database. On every resume, unless the
 * screen went off, loadThreads walks the hidden threads, reads each in full to take its last
 * message, resolves the sender through the contacts provider, sorts newest first and sets a fresh
 * ThreadAdapter. A row click opens ConversationViewActivity for that thread as a hidden one, and
 * the header and menu lead to the phone thread list, tutorial, settings and feedback screens.
 */
package tool.sms.secret.boxes.views.sms;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import tool.sms.secret.boxes.KeepSafeApplication;
import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.utilities.Database;
import tool.sms.secret.boxes.utilities.Utilities;
import tool.sms.secret.boxes.views.SettingsActivity;
import tool.sms.secret.boxes.views.help.SendSupportEmailActivity;

/**
 * The hidden threads, newest first, each shown by its last message.
 */
public class ThreadViewActivity extends ListActivity {

	/**
	 * Taken from the application context in onCreate; loadThreads reads mDatabase through it, so
	 * it relies on onCreate having run.
	 */
	KeepSafeApplication mSharedDelegate = null;

	/** A hidden thread as listed: its last message. */
	static class HiddenThread {
		long id;
		String person;
		String body;
		long date;
	}

	class ThreadAdapter extends ArrayAdapter<HiddenThread> {

		public ThreadAdapter(ArrayList<HiddenThread> threads) {
			super(ThreadViewActivity.this, R.layout.sms_conversation_item, threads);
		}

		/** The thread id, so that onListItemClick gets it. */
		@Override
		public long getItemId(int position) {
			// Without this override the list would pass the row position as the id instead of the
			// thread id.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one; every field is set again, so nothing
			// from the row's previous thread is left.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.sms_conversation_item, parent, false);
			HiddenThread thread = getItem(position);
			((TextView) convertView.findViewById(R.id.thread_from)).setText(thread.person);
			((TextView) convertView.findViewById(R.id.thread_body)).setText(thread.body);
			((TextView) convertView.findViewById(R.id.thread_date)).setText(new Date(thread.date).toLocaleString());
			return convertView;
		}
	}

	/** The contact's name, or else the address, as the other screens show it. */
	private String getPerson(String address) {
		// A message with no address shows as none, and no lookup is made.
		if (address == null)
			return "none";
		Cursor contact = getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		String person = address;
		// No match or a null cursor leaves the raw address; with several matches the first name
		// wins.
		if (contact != null && contact.moveToFirst())
			person = contact.getString(contact.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		if (contact != null)
			contact.close();
		return person;
	}

	private void loadThreads() {
		Database db = mSharedDelegate.mDatabase;
		ArrayList<HiddenThread> threads = new ArrayList<HiddenThread>();
		Cursor all = db.allHiddenThreads(this);
		while (all.moveToNext()) {
			// The grouped row holds any one of the thread's messages; getThread, oldest first,
			// ends with the last.
			Cursor messages = db.getThread(all.getLong(all.getColumnIndex("thread_id")));
			// An empty thread cursor adds no row, so a thread with no messages left is not listed.
			if (messages.moveToLast()) {
				HiddenThread thread = new HiddenThread();
				thread.id = messages.getLong(messages.getColumnIndex("thread_id"));
				thread.body = messages.getString(messages.getColumnIndex("body"));
				thread.date = messages.getLong(messages.getColumnIndex("date"));
				thread.person = getPerson(messages.getString(messages.getColumnIndex("address")));
				threads.add(thread);
			}
			messages.close();
		}
		all.close();
		// Descending by date: a thread whose last message is at 3000 sorts before one at 2000.
		Collections.sort(threads, new Comparator<HiddenThread>() {
			public int compare(HiddenThread a, HiddenThread b) {
				return Long.compare(b.date, a.date);
			}
		});
		// A new adapter on each load, so threads hidden or unhidden on other screens show when
		// this one resumes.
		setListAdapter(new ThreadAdapter(threads));
	}

	public void addConversation(View view) {
		startActivity(new Intent(this, PublicThreadViewActivity.class));
	}

	/** The header's menu button: the layouts draw their own bars, so no action bar shows it. */
	public void showMenu(View view) {
		openOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_thread_view);
		mSharedDelegate = (KeepSafeApplication) getApplicationContext();
		// The list shows this view only while the adapter has no rows.
		getListView().setEmptyView(findViewById(R.id.sms_thread_start_message));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thread_view_menu, menu);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ConversationViewActivity.class);
		// The id is the thread id from getItemId; isPublic false marks the conversation as a
		// hidden one.
		intent.putExtra("thread_id", id);
		intent.putExtra("isPublic", false);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tutorial:
			startActivity(new Intent(this, PublicTutorialViewActivity.class));
			return true;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.send_feedback:
			startActivity(new Intent(this, SendSupportEmailActivity.class));
			return true;
		}
		// Items this menu does not handle go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// As on the other screens: after screen-off the PIN comes first, and the list is not
		// loaded.
		if (!ScreenReceiver.wasScreenOn)
			Utilities.showPasswordActivity(this);
		else
			loadThreads();
	}
}
