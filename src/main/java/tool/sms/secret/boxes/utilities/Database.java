/*
 * SQLite helper through which the receivers store and query hidden messages and file path
 * mappings. The SMS methods call build first so the tables exist, open a writable handle, run one
 * query or write, and return a cursor, row count, id or flag; exceptions are printed and turned
 * into null, 0, -1 or false. Path mappings are keyed by the md5 of a path, so addHash,
 * getOriginalDirectory, removeHash and updateHash must hash the same string form.
 */
package tool.sms.secret.boxes.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

/**
 * Three tables: hashes maps an md5 key to a file's old and new paths; SMSDatabase holds hidden
 * messages with columns that mirror the system SMS store; kii_sms serves SmsProvider.
 */
public class Database extends SQLiteOpenHelper {

	public boolean hasChanged;

	public Database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so calling this before each operation never alters a
	 * table that already exists, even one with an older column set.
	 */
	private void build(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS hashes (hash TEXT, existing_path TEXT, new_path TEXT, UNIQUE (hash))");
		db.execSQL("CREATE TABLE IF NOT EXISTS kii_sms (_id INTEGER PRIMARY KEY, user_id TEXT, timestamp LONG, message TEXT, user_name TEXT, in_out INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS SMSDatabase (_id INTEGER PRIMARY KEY, original_id LONG, thread_id LONG, address TEXT, person TEXT, date LONG, protocol INTEGER, read INTEGER, status INTEGER, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER, error_code INTEGER, seen INTEGER, UNIQUE (_id))");
	}

	/**
	 * The row's key is the md5 of newPath, not of originalPath, so later lookups must pass the new
	 * path; a null originalPath returns false without touching the database.
	 */
	public boolean addHash(String originalPath, String newPath) {
		boolean isOK = false;
		if (originalPath == null)
			return isOK;
		String newPath_hash = StringUtilities.md5(newPath);
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("hash", newPath_hash);
				values.put("existing_path", originalPath);
				values.put("new_path", newPath);
				// insert returns -1 on failure, including a second row with the same hash, which
				// the UNIQUE constraint rejects.
				if (db.insert("hashes", "hash", values) > -1) // success
					isOK = true;
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
				db.close();
			}

		}

		return isOK;
	}

	/**
	 * Copies only the _id and body of the last row the uri query returns; the other SMSDatabase
	 * columns stay null.
	 */
	public boolean addSMS(Context context, Uri uri, int state) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				Cursor msgs = context.getContentResolver().query(uri, null, null, null, null);
				if (msgs == null)// if the query failed
					return false;
				ContentValues values = new ContentValues();
				// If the query returns no rows, the column reads below throw, which lands in the
				// catch and returns false.
				msgs.moveToLast();
				values.put("_id", msgs.getLong(msgs.getColumnIndex("_id")));
				values.put("body", msgs.getString(msgs.getColumnIndex("body")));
				// Reusing the source _id means copying the same message twice fails the UNIQUE key
				// and returns false.
				if (db.insert("SMSDatabase", "_id", values) > -1) {
					// success
					msgs.close();
					return true;
				}
				msgs.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public Cursor allHiddenNumbers(Context context) {
		Cursor numbers = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				numbers = db.query("SMSDatabase", null, null, null, "address", null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numbers;
	}

	public Cursor allHiddenThreads(Context context) {
		Cursor threads = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				// thread_id is also exposed as _id, the column name Android's CursorAdapter
				// requires, so the result can back a list directly.
				String list[] = { "thread_id AS _id", "thread_id", "body", "address", "date" };
				// One row per thread, with threads ordered newest first by date.
				threads = db.query("SMSDatabase", list, null, null, "thread_id", null, "date DESC");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return threads;
	}

	public boolean deleteAllSMS() {
		boolean status = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				// The where clause 1 matches every row; an already empty table deletes nothing and
				// reports false.
				if (db.delete("SMSDatabase", "1", new String[0]) > 0)
					status = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	public int deleteSMS(long _id) {
		int status = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				status = db.delete("SMSDatabase", "_id=?", new String[] { Long.toString(_id) });
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	public int deleteThread(long thread_id) {
		int status = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				status = db.delete("SMSDatabase", "thread_id=?", new String[] { Long.toString(thread_id) });
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * file_name is hashed the same way addHash hashes newPath, so this maps a new path back to its
	 * existing_path, or to null when unknown or on error.
	 */
	public String getOriginalDirectory(String file_name) {
		String newPath_hash = StringUtilities.md5(file_name);
		String path = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery("SELECT existing_path FROM hashes WHERE hash=?", new String[] { newPath_hash });
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					path = cursor.getString(0);
				}
				cursor.close();
				db.close();
			}
		} catch (Exception e) {
		}
		return path;
	}

	public Cursor getSMS(long _id) {
		Cursor sms = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				// The id is a long, so concatenating it into the selection yields a plain numeric
				// comparison.
				sms = db.query("SMSDatabase", null, "_id=" + _id, null, null, null, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sms;
	}

	public Cursor getSMSByStatus(int status) {
		Cursor sms = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				// PhoneStateReceiver passes 128, the status SentReceiver gives to failed sends.
				sms = db.query("SMSDatabase", null, "status=" + status, null, null, null, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sms;
	}

	public Cursor getThread(long _id) {
		Cursor thread = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				thread = db.query("SMSDatabase", null, "thread_id=" + _id, null, null, null, "date");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thread;
	}

	/**
	 * Returns the thread already holding a number equal to address under PhoneNumberUtils.compare,
	 * otherwise one above the highest stored thread_id.
	 */
	public long getPrivateThreadId(String address) {
		long threadID = -1;
		Cursor numbers = null;
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			if (db != null) {
				build(db);

				// Check if thread already exists
				numbers = db.rawQuery("SELECT DISTINCT address, thread_id FROM SMSDatabase", null);
				// The loop does not stop at a match, so if several threads hold matching numbers,
				// the last row read wins.
				while (numbers.moveToNext()) {
					if (PhoneNumberUtils.compare(numbers.getString(numbers.getColumnIndex("address")), address))
						threadID = numbers.getLong(numbers.getColumnIndex("thread_id"));
				}

				// If the thread isn't in the existing list...
				if (threadID < 0) {
					// Get the highest id and increment it
					numbers.close();
					// Example: with stored thread ids 3 and 7 and no matching address, max is 7
					// and the new id is 8.
					numbers = db.query("SMSDatabase", new String[] { "max(thread_id) AS thread_id" }, null, null, null, null, null);
					if (numbers.moveToFirst())
						threadID = numbers.getLong(numbers.getColumnIndex("thread_id")) + 1;
				}
			}
			numbers.close();
		} catch (Exception e) {
			e.printStackTrace();
			db.close();
		}

		return threadID;
	}

	/**
	 * Returns the thread_id of the first stored message whose address matches under
	 * PhoneNumberUtils.compare, or -1; SmsReceiver treats any result of 0 or more as a hidden
	 * thread and intercepts the message.
	 */
	public long isAddressInHiddenSMS(String address) {
		long threadId = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				Cursor cursor = db.query("SMSDatabase", null, null, null, null, null, null);
				// Look for a stored message from the same number
				while (cursor != null && cursor.moveToNext()) {
					if (PhoneNumberUtils.compare(cursor.getString(cursor.getColumnIndex("address")), address)) {
						threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
						break;
					}
				}
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return threadId;
	}

	/**
	 * Sets read to 1 for every message in the thread and returns how many rows changed.
	 */
	public int markThreadRead(long threadId) {
		int status = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				ContentValues values = new ContentValues();
				values.put("read", 1);
				status = db.update("SMSDatabase", values, "thread_id=?", new String[] { Long.toString(threadId) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		build(db);
	}

	/**
	 * No migration runs on a version change; existing tables keep their current columns, and build
	 * later adds only tables that are missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Deletes the mapping keyed by the md5 of filePath; returns true only when a row was removed,
	 * and false for null input, no match or an error.
	 */
	public boolean removeHash(String filePath) {
		boolean isRemoved = false;
		if (filePath == null)
			return isRemoved;
		String newPath_hash = StringUtilities.md5(filePath);
		int status = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				status = db.delete("hashes", "hash=?", new String[] { newPath_hash });
				db.close();
			}
			if (status > 0) // successful
			{
				isRemoved = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isRemoved;
	}

	/**
	 * Drops and recreates only the hashes table; hidden messages in SMSDatabase and rows in
	 * kii_sms are kept.
	 */
	public void reset() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null) {
				db.execSQL("DROP TABLE IF EXISTS hashes");
				build(db);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status 0 marks a completed send and 128 a send that PhoneStateReceiver will retry; an
	 * unknown id updates nothing, and no result is returned.
	 */
	public void setSmsStatus(long id, int status) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				ContentValues values = new ContentValues();
				values.put("status", status);
				db.update("SMSDatabase", values, "_id=?", new String[] { Long.toString(id) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rekeys a mapping from the md5 of originalPath to the md5 of newPath and stores newPath while
	 * keeping existing_path, so getOriginalDirectory(newPath) still finds the first location;
	 * returns false when no row has the old hash.
	 */
	public boolean updateHash(String originalPath, String newPath) {
		boolean isChanged = false;
		String originalPath_hash = StringUtilities.md5(originalPath);
		String newPath_hash = StringUtilities.md5(newPath);
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("hash", newPath_hash);
				values.put("new_path", newPath);
				int state = db.update("hashes", values, "hash=?", new String[] { originalPath_hash });
				if (state > 0) {
					db.close();
					isChanged = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isChanged;
	}

	public long writeSMStoDB(ContentValues values) {
		long status = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (db != null) {
				build(db);
				status = db.insert("SMSDatabase", "_id", values);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Stores the message with its own body; the four-argument form lets a caller supply a
	 * different body.
	 */
	public long writeSMStoDB(Context context, SmsMessage sms, long threadId) {
		return writeSMStoDB(context, sms, sms.getMessageBody(), threadId); 
	}

	public long writeSMStoDB(Context context, SmsMessage sms, String body, long threadId) {
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("address", sms.getOriginatingAddress());
		// fetching person name;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sms.getOriginatingAddress()));
		// Looks up the sender in contacts; person gets the matching contact's _id or, with no
		// match, the raw address.
		Cursor c = context.getContentResolver().query(uri, null, null, null, null); 
		if (c.moveToFirst()) {
			values.put("person", c.getString(c.getColumnIndex("_id")));
		} else {
			values.put("person", sms.getOriginatingAddress());
		}
		// date is the time of storing on this device, not the time carried in the message.
		values.put("date", System.currentTimeMillis());
		values.put("read", "0");
		values.put("status", sms.getStatus());
		// read, type, locked and seen are passed as strings; the INTEGER columns store them as
		// numbers through SQLite's type affinity.
		values.put("type", "1");
		values.put("subject", sms.getPseudoSubject());
		values.put("body", body);
		values.put("service_center", sms.getServiceCenterAddress());
		values.put("locked", "0");
		values.put("seen", "0");
		c.close();
		return writeSMStoDB(values);
	}
	
	
}
