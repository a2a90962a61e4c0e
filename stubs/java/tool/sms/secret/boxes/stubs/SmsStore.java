/*
 * One in-memory SQLite table backs every Uri. scope turns the path into a where clause and value,
 * and args puts that value before the caller's arguments. Unlike Android's SMS provider, update
 * throws and getType gives null.
 */
package tool.sms.secret.boxes.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stand-in for the phone's SMS store (authority "sms"), which Robolectric lacks; Host registers
 * it. One in-memory table of messages: content://sms (all), sms/sent (type 2),
 * sms/conversations (a row per thread: thread_id, msg_count, snippet, date) and
 * sms/conversations/N (that thread's messages), newest first unless asked otherwise. Deletes
 * of sms/conversations/N remove the thread; an insert without a thread_id joins the thread of
 * its address, or starts one. Observers of content://sms hear of each change.
 */
public class SmsStore extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person TEXT, date INTEGER, protocol INTEGER DEFAULT 0, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
				+ " type INTEGER DEFAULT 1, reply_path_present INTEGER DEFAULT 0, subject TEXT, body TEXT,"
				+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
		return true;
	}

	/** The rows that a Uri names, as a where clause and its one value, or nulls for all rows. */
	private static String[] scope(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && path.get(0).equals("sent"))
			return new String[] { "type = ?", "2" };
		if (path.size() == 2 && path.get(0).equals("conversations"))
			return new String[] { "thread_id = ?", path.get(1) };
		return new String[] { null, null };
	}

	/** The scope's value, if any, before the caller's selection arguments. */
	private static String[] args(String value, String[] selectionArgs) {
		if (value == null || selectionArgs == null)
			return value == null ? selectionArgs : new String[] { value };
		return DatabaseUtils.appendSelectionArgs(new String[] { value }, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] scope = scope(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (uri.getPathSegments().size() == 1 && uri.getLastPathSegment().equals("conversations"))
			// With one max(), SQLite takes the other columns from the newest row of each thread.
			qb.setTables("(SELECT thread_id, COUNT(*) AS msg_count, body AS snippet, MAX(date) AS date FROM sms GROUP BY thread_id)");
		else
			qb.setTables("sms");
		Cursor c = qb.query(mDb, projection, DatabaseUtils.concatenateWhere(scope[0], selection),
				args(scope[1], selectionArgs),
				null, null, sortOrder == null ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		int count = mDb.delete("sms", DatabaseUtils.concatenateWhere(scope[0], selection),
				args(scope[1], selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey("thread_id"))
			row.put("thread_id", threadOf(row.getAsString("address")));
		Uri inserted = ContentUris.withAppendedId(Uri.parse("content://sms"), mDb.insert("sms", null, row));
		getContext().getContentResolver().notifyChange(inserted, null);
		return inserted;
	}

	/** The thread that holds the address already, or else a new one. */
	private long threadOf(String address) {
		Cursor threads = mDb.rawQuery("SELECT DISTINCT thread_id, address FROM sms", null);
		long thread = -1;
		long last = 0;
		while (threads.moveToNext()) {
			if (PhoneNumberUtils.compare(threads.getString(1), address))
				thread = threads.getLong(0);
			last = Math.max(last, threads.getLong(0));
		}
		threads.close();
		// Example: threads 3 and 7 exist and neither address matches, so the new thread is 8; an
		// empty table gives 1.
		return thread >= 0 ? thread : last + 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app updates no phone message");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
