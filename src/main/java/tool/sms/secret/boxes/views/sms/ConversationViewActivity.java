/*
 * Shows one SMS conversation, read either from the app's own message database (private) or from
 * the phone's SMS provider (public), as chosen by the "isPublic" extra, and lets the user reply,
 * delete a message, or move a hidden thread back into the phone store. onCreate reads the thread
 * id and mode from the launching intent, wires the text field, scroll and long-press listeners,
 * then calls updateListView, which also reruns after each send, delete and resume. For private
 * threads, readPrivateThread loads rows from the shared application database and updateSmsAdapter
 * copies them into SmsMessage objects shown by SmsMessageAdapter. A reply is first stored as a
 * sent row in the hidden thread, then handed to SmsManager in parts. mNumber and mName are filled
 * while reading the thread and reused when sending and when building the invite prompt.
 */
package tool.sms.secret.boxes.views.sms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tool.sms.secret.boxes.KeepSafeApplication;
import tool.sms.secret.boxes.R;
import tool.sms.secret.boxes.intents.ScreenReceiver;
import tool.sms.secret.boxes.utilities.DynamicConfigManager;
import tool.sms.secret.boxes.utilities.Preferences;
import tool.sms.secret.boxes.utilities.Utilities;

public class ConversationViewActivity extends ListActivity {

	/**
	 * While this is true, doInvite skips its whole body.
	 */
	private boolean DEBUG = true;
	
	private ListAdapter mSmsAdapter;
	boolean mIsMessageInPhone = false;
	/**
	 * Recipient for replies, taken from the first row's "address" column in readPrivateThread; it
	 * is never set on the public path, so doReply shows the required-field toast there instead of
	 * sending.
	 */
	String mNumber;
	/**
	 * Once updateSmsAdapter resolves a name (contact name, else address, else "none"), later rows
	 * and reloads reuse it without another contact lookup.
	 */
	String mName = null;
	long mThreadId;
	boolean mIsPublic;
	EditText mMsgTextField;
	LinearLayout mInviteBar;
	LinearLayout mReplyBar;
	LinearLayout mSendingBar;
	/**
	 * Set by the long-click listener and read by the delete dialog's yes button.
	 */
	long mSelectedMsgId;
	/**
	 * Assigned in updateListView, so any database use has to come after the first updateListView
	 * call.
	 */
	KeepSafeApplication mSharedDelegate = null;
	private Cursor mSmsCursor = null;

	private void readPrivateThread() {

		mSmsCursor = mSharedDelegate.mDatabase.getThread(mThreadId);
		startManagingCursor(mSmsCursor);

		// With zero rows mNumber keeps its earlier value, and updateSmsAdapter below ends the
		// activity.
		if (mSmsCursor.getCount() > 0) {
			mSmsCursor.moveToFirst();
			mNumber = mSmsCursor.getString(mSmsCursor
					.getColumnIndex("address"));
		}

		// updateSmsAdapter copies the rows into memory and then stops managing and closes this
		// cursor, so the list no longer depends on it.
		updateSmsAdapter(mSmsCursor);
		setListAdapter(mSmsAdapter);

		TextView headerView = (TextView) findViewById(R.id.sms_thread_view_header);
		// mName is only set inside updateSmsAdapter when it reads a row not sent by the user, so a
		// thread of outgoing messages alone leaves the header text unchanged.
		if (mName != null) {
			headerView.setText(mName);
		}

		mSharedDelegate.mDatabase.markThreadRead(mThreadId);
	}

	/**
	 * Queries the system SMS provider for the conversation and shows each row's id and body in a
	 * built-in two-line row; there is no name lookup and nothing is marked read.
	 */
	private void readPublicThread() {

		mSmsCursor = managedQuery(
				Uri.parse("content://sms/conversations/" + mThreadId), null,
				null, null, null);
		startManagingCursor(mSmsCursor);

		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		mSmsAdapter = new SimpleCursorAdapter(this,
				android.R.layout.two_line_list_item, mSmsCursor, new String[] {
						BaseColumns._ID, "body" }, to);

		setListAdapter(mSmsAdapter);
	}

	private void sendSms(String msg) {

		// The row is stored first so its database id can travel in the sent broadcast, letting the
		// receiver of SENT_SMS_ACTION find the matching hidden message.
		long messageId = writeSMSToHiddenThread(msg);

		Intent sentIntent = new Intent(
				"tool.sms.secret.boxes.views.sms.conversationviewactivity.SENT_SMS_ACTION");
		sentIntent.putExtra(BaseColumns._ID, messageId);
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> divideMsg = SmsManager.getDefault().divideMessage(
				msg);

		int msgSize = divideMsg.size();
		ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>(msgSize);

		// sendMultipartTextMessage takes one sent intent per part, so a text divided into three
		// parts gets three entries; with the same intent and request code 0 they resolve to one
		// PendingIntent whose extras hold this messageId.
		for (int j = 0; j < msgSize; j++) {
			intents.add(PendingIntent.getBroadcast(this, 0, sentIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}

		// A null service center uses the default one, and no delivery-report intents are
		// requested.
		smsManager.sendMultipartTextMessage(mNumber, null, divideMsg, intents,
				null);
	}

	/**
	 * Joins the prefix string, mName and the suffix string with single spaces, e.g. "<prefix>
	 * <name> <suffix>".
	 */
	private void setInvitationPrompt() {

		StringBuilder build = new StringBuilder();
		build.append(getString(R.string.sms_invite_prompt_prefix)).append(" ");
		build.append(mName).append(" ");
		build.append(getString(R.string.sms_invite_prompt_suffix));

		String prompt = build.toString();

		TextView promptView = (TextView) findViewById(R.id.invite_prompt_text);
		promptView.setText(prompt);
	}

	private void showDeleteAlert() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.alert_delete_message_titel));
		alert.setMessage(getString(R.string.alert_delete_message_message));

		alert.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Deletes from the app database only; the reload that follows ends the
						// activity if this was the thread's last message, because updateSmsAdapter
						// finishes on an empty cursor.
						mSharedDelegate.mDatabase.deleteSMS(mSelectedMsgId);
						updateListView();
					}
				});

		alert.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alert.show();

	}

	/**
	 * The listener swaps the bars at both ends of the animation: the invite bar replaces the reply
	 * bar when it starts and the reply bar returns when it ends, so the invite bar is only visible
	 * while the animation runs.
	 */
	private void showInvitePrompt() {

		setInvitationPrompt();

		mInviteBar = (LinearLayout) findViewById(R.id.invite_bar);
		mReplyBar = (LinearLayout) findViewById(R.id.conversation_reply_bar);

		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.invite_bar_animate_in_out);
		anim.setFillEnabled(false);

		anim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				mInviteBar.setVisibility(View.GONE);
				mReplyBar.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				mReplyBar.setVisibility(View.GONE);
				mInviteBar.setVisibility(View.VISIBLE);
				
			}
		});

		mInviteBar.startAnimation(anim);

	}

	/**
	 * Writes the hidden message back into the phone's SMS store and returns its new row's Uri, or
	 * null when the message is gone.
	 */
	private Uri unhideSMS(long messageId) {
		Cursor sms = mSharedDelegate.mDatabase.getSMS(messageId);
		Uri uri = null;
		// Only these six columns are copied; no thread_id is passed to the provider insert.
		if (sms.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("address", sms.getString(sms.getColumnIndex("address")));
			values.put("date", sms.getLong(sms.getColumnIndex("date")));
			values.put("read", sms.getInt(sms.getColumnIndex("read")));
			values.put("status", sms.getInt(sms.getColumnIndex("status")));
			values.put("type", sms.getInt(sms.getColumnIndex("type")));
			values.put("body", sms.getString(sms.getColumnIndex("body")));
			uri = getContentResolver().insert(Uri.parse("content://sms"), values);
		}
		// Closed here because this cursor is not handed to the activity for management.
		sms.close();
		return uri;
	}

	/**
	 * Copies each message of the thread back into the phone store one by one, then deletes the
	 * whole hidden thread and returns deleteThread's result; the insert results are not checked,
	 * so the deletion runs either way.
	 */
	private int unhideThread(long threadId) {

		mIsMessageInPhone = false;

		Cursor cursor = mSharedDelegate.mDatabase.getThread(threadId);
		startManagingCursor(cursor);

		// A new cursor starts before the first row, so moveToNext visits every row starting from
		// the first.
		while (cursor.moveToNext()) {
			int messageId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			unhideSMS(messageId);
		}

		return mSharedDelegate.mDatabase.deleteThread(threadId);
	}

	private void updateListView() {

		// Reassigned on every refresh because both read paths and later database calls go through
		// it.
		mSharedDelegate = ((KeepSafeApplication) getApplicationContext());

		if (!mIsPublic) {
			readPrivateThread();
			final ListView listView = (ListView) findViewById(android.R.id.list);
			// Posting waits until the list has laid out the new adapter, so the last row, the
			// newest message, is the one shown.
			listView.post(new Runnable() {
				public void run() {
					listView.setSelection(listView.getCount() - 1);
				}
			});
		} else {
			readPublicThread();
		}
	}

	/**
	 * Builds the in-memory adapter from a thread cursor, resolving a sender label for each row, or
	 * finishes the activity when the cursor has no rows.
	 */
	private void updateSmsAdapter(Cursor cursor) {
		ArrayList<SmsMessage> smsList = new ArrayList<SmsMessage>();
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				SmsMessage sms = new SmsMessage();
				sms.id = cursor.getLong(cursor
						.getColumnIndex("_id"));
				sms.address = cursor.getString(cursor
						.getColumnIndex("address"));
				// The date column is read as text and parsed as epoch milliseconds; a non-numeric
				// value throws NumberFormatException.
				sms.date = new Date(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("date"))));
				sms.body = cursor.getString(cursor
						.getColumnIndex("body"));
				sms.type = cursor.getInt(cursor
						.getColumnIndex("type"));
				sms.status = cursor.getInt(cursor
						.getColumnIndex("status"));
				// Type 2 is what writeSMSToHiddenThread stores for outgoing messages; such rows
				// are labelled "Me", which getView uses to right-align them.
				if (sms.type == 2)
					sms.person = "Me";
				else {
					if (mName != null)
						sms.person = mName;
					else {
						// Looks up the address among the phone's contacts and takes the display
						// name of the first match.
						Uri tempUri = Uri.withAppendedPath(
								ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
								Uri.encode(sms.address));
						Cursor temp = getContentResolver()
								.query(tempUri,
										new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
										null, null, null);
						if (temp.moveToFirst()) {
							String name = temp.getString(temp
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
							mName = name;
							sms.person = name;
						} else {
							// With no contact match the label falls back to the address itself, or
							// to "none" when the address is null.
							if (sms.address == null) {
								sms.person = "none";
								mName = sms.person;
							} else {
								sms.person = sms.address;
								mName = sms.person;
							}
						}

						temp.close();
					}
				}
				smsList.add(sms);
			} while (cursor.moveToNext());
			// Managing stops before the close so the activity does not later act on a closed
			// cursor.
			stopManagingCursor(cursor);
			cursor.close();

			SmsMessage[] smsMessages = smsList.toArray(new SmsMessage[smsList.size()]);
			mSmsAdapter = new SmsMessageAdapter(getApplicationContext(),
					R.layout.sms_thread_message_item, smsMessages);

		} else {

			// An empty thread ends the activity, and mSmsAdapter keeps whatever it held before.
			finish();
		}
	}

	/**
	 * Stores the outgoing text as a read-"0", type-"2" row stamped with the current time in
	 * milliseconds, refreshes the list so it appears at once, and returns the new row's database
	 * id.
	 */
	private long writeSMSToHiddenThread(String msg) {

		ContentValues cv = new ContentValues();
		cv.put("thread_id", mThreadId);
		cv.put("address", mNumber);
		cv.put("date", Calendar.getInstance()
				.getTimeInMillis());
		cv.put("protocol", "0");
		cv.put("read", "0");
		cv.put("type", "2");
		cv.put("reply_path_present", "0");
		cv.put("body", msg);

		long messageId = mSharedDelegate.mDatabase.writeSMStoDB(cv);

		updateListView();

		return messageId;
	}

	// //////////////////////////////////////////
	//
	// LISTENERS
	//
	// //////////////////////////////////////////

	public void doInvite(View view) {

		if (!DEBUG) {

			mInviteBar.setVisibility(View.GONE);
			mReplyBar.setVisibility(View.VISIBLE);

			String inviteMessage = getString(R.string.sms_invite_msg_body);

			JSONObject jsonObj = null;

			if (DynamicConfigManager.isInExperiment(this,
					"invite-body")) {
				if (DynamicConfigManager.hasExperimentValues(this,
						"invite-body"))
					jsonObj = DynamicConfigManager.getExperimentValueFromJson(
							this, "invite-body");
			}

			try {

				// Fills the reply field with the configured invite text, disables the invite
				// button and records the thread as invited, which keeps doReply from showing the
				// invite prompt again for it.
				inviteMessage = jsonObj
						.getString("inviteMessage");
				jsonObj.getString("tracking-label");

				mMsgTextField.setText(inviteMessage);

				Button inviteButton = (Button) findViewById(R.id.invite);
				inviteButton.setClickable(false);

				Preferences.setInvitedThread(this, mThreadId);

				updateListView();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the trimmed reply unless it still equals the placeholder text, which is ignored
	 * silently; it needs a non-empty number and message, else a toast appears, and after sending
	 * it hides the keyboard, restores the placeholder, reloads and shows the invite prompt for
	 * threads not yet invited.
	 */
	public void doReply(View view) {

		String msg = mMsgTextField.getText().toString().trim();

		if (msg.compareTo(getString(R.string.sms_default_prefill)) != 0) {

			if (mNumber != null && mNumber.length() > 0 && msg.length() > 0) {
				sendSms(msg);

				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(mMsgTextField.getWindowToken(),
						0);

				mMsgTextField.setText(getString(R.string.sms_default_prefill));
				mMsgTextField.clearFocus();

				updateListView();

				if (!Preferences.hasInvitedThread(this, mThreadId)) {
					showInvitePrompt();
				}
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.reply_send_all_field_required),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void finishThis(View view) {
		finish();
	}

	// //////////////////////////////////////////
	//
	// GENERAL IMPLEMENTATION
	//
	// //////////////////////////////////////////

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_conversation_view);

		Bundle extras = getIntent().getExtras();
		// Missing keys fall back to 0 for the thread id and false for isPublic.
		mThreadId = extras.getLong("thread_id");
		mIsPublic = extras.getBoolean("isPublic");

		mMsgTextField = (EditText) findViewById(R.id.msgTextField);
		// The placeholder string works as a hint: it is cleared when the field gains focus, put
		// back when focus leaves an empty field, and the text color switches between active and
		// inactive.
		mMsgTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					if (mMsgTextField
							.getText()
							.toString()
							.compareTo(getString(R.string.sms_default_prefill)) == 0) {
						mMsgTextField.setText("");
					}
					mMsgTextField.setTextColor(getResources().getColor(R.color.sms_text));
				} else {
					if (mMsgTextField.getText().length() < 1) {
						mMsgTextField.setText(R.string.sms_default_prefill);
					}
					mMsgTextField.setTextColor(getResources().getColor(R.color.sms_sendbox_inactive));
				}
			}
		});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			// Runs on every scroll-state change, including the return to idle, hiding the keyboard
			// and restoring the placeholder if the field is empty.
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				InputMethodManager ipm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				ipm.hideSoftInputFromWindow(mMsgTextField.getWindowToken(), 0);

				if (mMsgTextField.getText().length() < 1) {
					mMsgTextField.setText(getString(R.string.sms_default_prefill));
					mMsgTextField.setTextColor(getResources().getColor(R.color.sms_sendbox_inactive));
				}
				
				mMsgTextField.clearFocus();
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id comes from SmsMessageAdapter.getItemId, so it is the stored message id that
				// the delete dialog removes. Returning false leaves the long press unconsumed.
				mSelectedMsgId = id;

				showDeleteAlert();
				return false;
			}
		});

		updateListView();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// When ScreenReceiver.wasScreenOn is false the password screen is shown instead of
		// refreshing; otherwise the thread reloads, so after onCreate the first resume loads it a
		// second time.
		if (!ScreenReceiver.wasScreenOn) {
			Utilities.showPasswordActivity(this);
		} else {
			updateListView();
		}
	}

	/**
	 * Moves the thread back to the phone store and closes this screen, since the hidden thread no
	 * longer exists.
	 */
	public void onUnhideThreadClick(View view) {
		unhideThread(mThreadId);
		finish();
	}

	/**
	 * Array-backed adapter over the in-memory messages; getItemId returns each message's stored
	 * id, so list callbacks receive database ids rather than positions.
	 */
	class SmsMessageAdapter extends ArrayAdapter {

		SmsMessage[] smsMessages;

		@SuppressWarnings("unchecked")
		public SmsMessageAdapter(Context context, int textViewResourceId,
				SmsMessage[] objects) {
			super(context, textViewResourceId, objects);

			smsMessages = objects;
		}

		@Override
		public SmsMessage getItem(int position) {
			return smsMessages[position];
		}

		@Override
		public long getItemId(int position) {
			return smsMessages[position].id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the views cached in their tag, so inflation and lookups happen
			// only for new rows.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(
						R.layout.sms_thread_message_item, parent, false);

				holder = new ViewHolder();
				holder.from = (TextView) convertView.findViewById(R.id.msg_from);
				holder.body = (TextView) convertView.findViewById(R.id.msg_body);
				holder.date = (TextView) convertView.findViewById(R.id.msg_date);
				holder.holder = (LinearLayout) convertView
						.findViewById(R.id.sms_msg_holder);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.from.setText(smsMessages[position].person);
			// Rows labelled "Me" are right-aligned in both the container and the body text; all
			// others align left.
			if (smsMessages[position].person.compareTo("Me") == 0) {
				holder.holder.setGravity(Gravity.RIGHT);
			} else {
				holder.holder.setGravity(Gravity.LEFT);
			}
			holder.body.setText(smsMessages[position].body);
			if (smsMessages[position].person.compareTo("Me") == 0) {
				holder.body.setGravity(Gravity.RIGHT);
			} else {
				holder.body.setGravity(Gravity.LEFT);
			}
			// The date is shown in the device's locale format.
			holder.date.setText(smsMessages[position].date.toLocaleString());

			return convertView;
		}
	}

	/**
	 * Caches the four views of one message row and is stored as that row's tag.
	 */
	static class ViewHolder {
		public LinearLayout holder;
		public TextView from;
		public TextView body;
		public TextView date;

	}

	/**
	 * In-memory copy of one message row; person holds "Me", a contact name, the address, or
	 * "none".
	 */
	private class SmsMessage {
		public long id, originalId;
		public String address;
		public String body;
		public Date date;
		public String person;
		public int type;
		public int status;

		@Override
		public String toString() {
			return "addess: " + address + ", body: " + body + ", id: " + id;
		}
	}

}
