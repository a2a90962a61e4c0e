/*
 * Exposes a single SQLite table through the ContentProvider interface. onCreate builds the helper
 * that query and insert then ask for readable and writable databases. Caller selection, arguments
 * and ordering pass straight into SQLiteQueryBuilder over that table, and the resulting cursor
 * watches the request URI. No URI path is inspected, so every URI handed to query or insert
 * reaches the same table.
 */
package tool.sms.secret.boxes.utilities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SMS content provider backed by the kii_sms table. Supports querying and
 * inserting; update and delete are no-ops.
 */
public class SmsProvider extends ContentProvider {

    /**
     * Assigned in onCreate, which the platform runs before query or insert, and both of those rely
     * on it being set.
     */
    private Database mHelper;

    public static final String AUTHORITY = "com.keepsafe.sms.sms";
    public static final String TABLE = "kii_sms";

    /**
     * Column names for the table plus the URIs given to clients. The _ID column comes from
     * BaseColumns.
     */
    public interface Columns extends BaseColumns {

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        Uri SMS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sms");

        String USER_ID = "user_id";
        String TIMESTAMP = "timestamp";
        String MESSAGE = "message";
        String USER_NAME = "user_name";
        String IN_OUT = "in_out";
    }

    @Override
    public boolean onCreate() {
        // Builds the helper for database file keepsafeDatabase at version 1, with no cursor
        // factory.
        mHelper = new Database(getContext(), "keepsafeDatabase", null, 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        // DISTINCT collapses rows that are identical in the requested projection into one.
        qb.setDistinct(true);
        Cursor cursor = qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Lets the returned cursor be notified of changes announced for the request URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.kii.safe.sms";
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a URI ending in
        // /-1 rather than an exception. The url argument is not consulted.
        long rowID = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return ContentUris.withAppendedId(Columns.CONTENT_URI, rowID);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

}
