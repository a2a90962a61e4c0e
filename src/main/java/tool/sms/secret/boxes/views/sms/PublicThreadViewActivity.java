/*
 * Lists the device's SMS conversations, newest first, and lets the user move a chosen conversation
 * into the app's own database and then delete it from the system SMS store. On resume,
 * LoadRunnable builds the adapter off the main thread. getConversations keeps the newest message
 * of each thread, and updateInboxAdapter adds each one's address and contact name. A Handler then
 * installs the adapter on the main thread. Tapping a row asks for confirmation and starts
 * HideSmsTask, which copies every message of the thread through Database.writeSMStoDB before
 * deleting it. The running task is carried across configuration changes, and mIsHiding blocks back
 * presses and taps while it works.
 */
package tool.sms.secret.boxes.views.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tool.sms.secret.boxes.KeepSafeApplication;
import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.utilities.Database;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.utilities.Utilities;

public class PublicThreadViewActivity extends ListActivity {

	/**
	 * A conversation thread shown in the list
	 */
	@SuppressWarnings("unused")
	protected class SmsThread {
		/** Date of the last conversation entry */
		String date;
		/** Phone number */
		String address;
		/** Name of the person experienced conversation with */
		String person;
		/** Short description of the conversation */
		String snippet;
		/** Count of the contents */
		int msgCount;
		/** Picture of the person involved in conversation */
		Uri picture;
		/** ID for thread */
		long id;
		/** Whether or not thread has been read */
		boolean read;
		/** The last message in thread */
		long lastMessageId;

		/** toString for array adapter item */
		@Override
		public String toString() {
			return "thread: " + id + ", date: " + date + ", addess: " + address
					+ ", snippet: " + snippet + ", person: " + person;
		}
	}

	/**
	 * Caches the three TextViews of one row in the row's tag, so a recycled row is bound without
	 * searching its view tree again.
	 */
	static class ViewHolder {
		public TextView from;
		public TextView body;
		public TextView date;
	}

	/**
	 * Keeps its own reference to the array so getItemId can return thread ids; that id reaches
	 * onListItemClick as the thread to hide.
	 */
	public class CustomArrayAdapter extends ArrayAdapter<SmsThread> {
		private SmsThread[] smsThreads;

		public CustomArrayAdapter(Context context, int textViewResourceId,
				SmsThread[] objects) {
			super(context, textViewResourceId, objects);
			smsThreads = objects;
		}

		@Override
		public long getItemId(int position) {
			// Returns the SMS thread id, not the position; for example, row 0 holding thread 17
			// reports id 17.
			return smsThreads[position].id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and given a holder only when the list has no recycled view to
			// offer.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.sms_public_conversation_item, parent, false);

				holder = new ViewHolder();

				holder.from = (TextView) convertView
						.findViewById(R.id.thread_from);
				holder.body = (TextView) convertView
						.findViewById(R.id.thread_body);
				holder.date = (TextView) convertView
						.findViewById(R.id.thread_date);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// Bind the data efficiently with the holder

			holder.from.setText(smsThreads[position].person);
			holder.body.setText(smsThreads[position].snippet);
			// date holds the provider's millisecond timestamp as a string, so it is parsed back to
			// a long for Date.
			Date date = new Date(Long.parseLong(smsThreads[position].date));
			holder.date.setText(date.toLocaleString());

			return convertView;
		}
	}

	private class HideSmsTask extends AsyncTask<Long, Integer, Integer> {
		/**
		 * The field initializer runs when the task is built on its creating activity; onCreate of
		 * a recreated activity replaces it with the new layout's bar.
		 */
		ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.sms_public_progress_bar);

		Activity mActivity;

		public HideSmsTask(KeepSafeApplication sharedDelegate, Activity activity) {
			super();
			this.mActivity = activity;
		}

		@Override
		protected Integer doInBackground(Long... params) {
			Integer resultCode;

			// Without a thread id the result is -1, which onPostExecute treats as failure and
			// keeps the screen open.
			if (params.length < 1)
				return -1;

			long threadId = params[0];

			Database db = mSharedDelegate.mDatabase;
			// resUri yields the messages of the one thread, and root is the base that the thread
			// id is appended to for the delete.
			Uri resUri = Uri.parse("content://sms/conversations/" + threadId);
			Uri root = Uri.parse("content://sms/conversations/");

			Cursor res = mSharedDelegate.getContentResolver().query(resUri,
					null, null, null, null);

			// The thread must still appear in the conversations listing; otherwise nothing is
			// copied or deleted and the result is -1.
			if (!isThreadListed(threadId)) {
				if (res != null)
					res.close();
				resultCode = -1;
			} else {

				if (res != null && res.moveToFirst()) {
					do {
						ContentValues values = new ContentValues();

						values.put("original_id",
								res.getLong(res.getColumnIndex("_id")));
						values.put("thread_id",
								res.getLong(res.getColumnIndex("thread_id")));
						values.put("address",
								res.getString(res.getColumnIndex("address")));
						values.put("person",
								res.getString(res.getColumnIndex("person")));
						values.put("date",
								res.getLong(res.getColumnIndex("date")));
						values.put("protocol",
								res.getInt(res.getColumnIndex("protocol")));
						values.put("read",
								res.getInt(res.getColumnIndex("read")));
						values.put("status",
								res.getInt(res.getColumnIndex("status")));
						values.put("type",
								res.getInt(res.getColumnIndex("type")));
						values.put("reply_path_present", res.getInt(res
								.getColumnIndex("reply_path_present")));
						values.put("subject",
								res.getString(res.getColumnIndex("subject")));
						values.put("body",
								res.getString(res.getColumnIndex("body")));
						values.put("service_center", res.getString(res
								.getColumnIndex("service_center")));
						values.put("locked",
								res.getInt(res.getColumnIndex("locked")));
						// error_code and seen are copied only when the cursor has those columns,
						// since getColumnIndex returns -1 for an absent column.
						if (res.getColumnIndex("error_code") > -1)
							values.put("error_code",
									res.getInt(res.getColumnIndex("error_code")));
						if (res.getColumnIndex("seen") > -1)
							values.put("seen",
									res.getInt(res.getColumnIndex("seen")));

						// Every row is written here before the delete below runs, so the thread is
						// removed only after its whole cursor has been copied.
						db.writeSMStoDB(values);

					} while (res.moveToNext());
				}

				if (res != null)
					res.close();

				// delete returns the number of rows removed, and that count is the result; a
				// thread of 3 messages gives 3, which is not -1, so the activity finishes.
				resultCode = mSharedDelegate.getContentResolver().delete(
						ContentUris.withAppendedId(root, threadId), null,
						null);
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// mActivity is null after onDestroy, so no UI work is done for an activity that is
			// gone. After a configuration change it is the new instance, which the work goes to.
			if (mActivity != null) {
				super.onPostExecute(result);
				PublicThreadViewActivity activity = (PublicThreadViewActivity) mActivity;
				// Runs on the main thread; clearing the flag lets back presses and row taps work
				// again.
				activity.mIsHiding = false;
				mProgressBar.setVisibility(View.GONE);
				activity.updateInboxAdapter();
				activity.setListAdapter(activity.mInboxAdapter);

				// On the first hide the counter is 0 or less, so it is set to 1 and the tutorial
				// opens just that once.
				if (Preferences
						.getFirstSmsHiddenCtr(mSharedDelegate) <= 0) {
					Preferences.setFirstSmsHiddenCtr(mSharedDelegate,
							1);
					Intent remind = new Intent(
							mActivity,
							PublicTutorialViewActivity.class);
					mActivity.startActivity(remind);
				}
				if (result != -1)
					mActivity.finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sets the flag on the activity instance that created the task.
			mIsHiding = true;
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mActivity != null) {
				super.onProgressUpdate(values);
				// Adds the reported amount to the bar's current progress.
				mProgressBar.setProgress(mProgressBar.getProgress()
						+ values[0]);
			}
		}
	}

	/**
	 * Holds the running or last hide task, handed to the next instance through
	 * onRetainNonConfigurationInstance.
	 */
	HideSmsTask mHideTask;
	long mSelectedThread;
	boolean mFirstSmsHidden = false;
	/**
	 * True from onPreExecute, or from re-attachment in onCreate, until onPostExecute; it gates
	 * onBackPressed and onListItemClick.
	 */
	boolean mIsHiding = false;
	ListAdapter mInboxAdapter;
	KeepSafeApplication mSharedDelegate = null;
	private ProgressBar mLoadTexts;

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there, where
	 * views may be touched.
	 */
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setListAdapter(mInboxAdapter);
			mLoadTexts.setVisibility(View.GONE);
		}
	};


	/**
	 * Rows arrive newest first, so the first row seen for a thread is its latest message. The map
	 * is keyed by that message's _id as a string for use as selection arguments, and insertion
	 * order keeps newest first. For example, rows (id 9, thread 2), (id 8, thread 5), (id 7,
	 * thread 2) give keys "9" and "8", and id 7 is skipped.
	 */
	private LinkedHashMap<String, SmsThread> getConversations() {
		Uri sUri = Uri.parse("content://sms/");
		String[] projection = new String[] { "_id", "thread_id", "body", "date" };
		Cursor c = mSharedDelegate.getContentResolver().query(sUri, projection,
				null, null, "date DESC");
		LinkedHashMap<String, SmsThread> result = new LinkedHashMap<String, SmsThread>();
		HashSet<Long> seenThreads = new HashSet<Long>();

		if (c != null && c.moveToFirst())
			do {
				SmsThread thread = new SmsThread();
				long threadId = c.getLong(c.getColumnIndex("thread_id"));
				if (!seenThreads.contains(threadId)) {
					thread.lastMessageId = c.getLong(c.getColumnIndex("_id"));
					thread.id = threadId;
					thread.snippet = c.getString(c.getColumnIndex("body"));
					thread.date = c.getString(c.getColumnIndex("date"));
					seenThreads.add(threadId);
					result.put(Long.toString(thread.lastMessageId), thread);
				}
			} while (c.moveToNext());
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * Scans the whole conversations listing and returns true at the first matching thread_id,
	 * closing the cursor on that path too.
	 */
	private boolean isThreadListed(long id) {
		Uri conversationsUri = Uri.parse("content://sms/conversations/");
		String[] projection = new String[] { "thread_id AS _id", "thread_id",
				"snippet", "msg_count" };

		Cursor c = mSharedDelegate.getContentResolver().query(conversationsUri, projection,
				null, null, null);

		if (c != null && c.moveToFirst())
			do {
				if (c.getLong(c.getColumnIndex("thread_id")) == id) {
					c.close();
					return true;
				}
			} while (c.moveToNext());
		if (c != null)
			c.close();
		return false;
	}

	/**
	 * synchronized on the activity, so LoadRunnable and onPostExecute cannot rebuild the adapter
	 * at the same time.
	 */
	synchronized private void updateInboxAdapter() {
		LinkedHashMap<String, SmsThread> conversations = getConversations();
		String[] selectionArgs = conversations.keySet().toArray(new String[conversations.size()]);
		Uri sUri = Uri.parse("content://sms/");
		String[] projection = new String[] { "_id", "address" };

		StringBuilder ids = new StringBuilder();

		// Builds one placeholder per key joined by OR; keys "9" and "8" give "_id=? OR _id=?".
		for (int q = 0; q < selectionArgs.length; q++) {
			if (q == selectionArgs.length - 1)
				ids.append("_id=?");
			else
				ids.append("_id=? OR ");
		}

		Cursor result = managedQuery(sUri, projection, ids.toString(),
				selectionArgs, null);
		startManagingCursor(result);

		if (result != null && result.moveToFirst())
			do {
				String id = result
						.getString(result.getColumnIndex("_id"));
				String address = result.getString(result
						.getColumnIndex("address"));
				// Each returned _id is one of the keys, so the lookup finds the thread entry built
				// by getConversations.
				SmsThread thread = conversations.get(id);
				// A missing or blank address becomes "none", which is also the phone lookup key
				// and the fallback name.
				if (address == null || address.trim().length() <= 0)
					address = "none";
				thread.address = address;

				// The display name of the first matching contact is used; with no match the row
				// shows the address instead.
				Uri contactUri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
				Cursor contact = getContentResolver().query(contactUri,
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null,
						null);
				if (contact != null && contact.moveToFirst()) {
					thread.person = contact
							.getString(contact
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				} else
					thread.person = thread.address;
				if (contact != null)
					contact.close();
			} while (result.moveToNext());

		// values() follows insertion order, so the array, and the list, stay newest first.
		SmsThread[] smsThreads = conversations.values().toArray(
				new SmsThread[conversations.size()]);

		// Only assigns the adapter; the Handler or onPostExecute installs it on the main thread.
		mInboxAdapter = new CustomArrayAdapter(this,
				R.layout.sms_conversation_item, smsThreads);
	}

	public void finishThis(View v) {
		// Goes through onBackPressed so a running hide also blocks this button.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (!mIsHiding)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSharedDelegate = (KeepSafeApplication) getApplicationContext();
		// Returns the task retained by the previous instance after a configuration change, or null
		// on a fresh start.
		mHideTask = (HideSmsTask) getLastNonConfigurationInstance();

		setContentView(R.layout.sms_public_thread_view);

		// Re-attaches the running task to this instance and its new progress bar and restores the
		// hiding state.
		if (mHideTask != null) {
			mHideTask.mActivity = this;
			mHideTask.mProgressBar = (ProgressBar) findViewById(R.id.sms_public_progress_bar);
			mIsHiding = true;
			mHideTask.mProgressBar.setVisibility(View.VISIBLE);
		}

		mLoadTexts = (ProgressBar) findViewById(R.id.load_text);

		if (Preferences.getFirstSmsHiddenCtr(this) > 0)
			mFirstSmsHidden = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference so a task still running does no UI work on this destroyed activity.
		if (mHideTask != null)
			mHideTask.mActivity = null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		if (!mIsHiding) {
			super.onListItemClick(l, v, position, id);

			// id comes from getItemId, so it is the thread id, not the row position.
			mSelectedThread = id;

			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
			localBuilder.setTitle("Hide this conversation?");
			localBuilder.setMessage("Would you like to hide the entire conversation with the selected person?"
					+ "\n"
					+ "You can always unhide it.");

			localBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The new task replaces mHideTask, so the retained task is always the
							// latest one started.
							mHideTask = new HideSmsTask(
									(KeepSafeApplication) KeepSafeApplication
											.getContext(),
									PublicThreadViewActivity.this);
							mHideTask.execute(mSelectedThread);
						}
					});
			localBuilder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			localBuilder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the screen had gone off, the password screen is shown instead of loading the list.
		if (!ScreenReceiver.wasScreenOn)
			Utilities.showPasswordActivity(this);
		else {
			mLoadTexts.setVisibility(View.VISIBLE);

			// Each resume makes a new cached pool that runs one LoadRunnable.
			ExecutorService threadPool = Executors.newCachedThreadPool();
			threadPool.execute(new LoadRunnable());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mHideTask;
	}

	public void openThreadView(View v) {
		startActivity(new Intent(this, ThreadViewActivity.class));
	}

	class LoadRunnable implements Runnable {
		@Override
		public void run() {
			updateInboxAdapter();

			// Notify the handler that we've finished
			Message msg = loadHandler.obtainMessage();
			msg.what = 0;
			loadHandler.sendMessage(msg);
		}
	}
}
