/*
 * Keeps inserted contacts in a list; unlike Android's contacts provider, query ignores projection,
 * selection and order, ids are list position plus one, and delete and update throw.
 */
package tool.sms.secret.boxes.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Stand-in for the phone's contacts (authority com.android.contacts), which Robolectric lacks;
 * Host registers it. Contacts are added by insert (display_name and number); a query of
 * phone_lookup/NUMBER answers _id and display_name of each contact whose number
 * PhoneNumberUtils.compare matches.
 */
public class ContactsStore extends ContentProvider {

	private final ArrayList<ContentValues> mContacts = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor found = new MatrixCursor(new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME });
		for (int i = 0; i < mContacts.size(); i++) {
			if (PhoneNumberUtils.compare(mContacts.get(i).getAsString(PhoneLookup.NUMBER), uri.getLastPathSegment()))
				found.addRow(new Object[] { i + 1, mContacts.get(i).getAsString(PhoneLookup.DISPLAY_NAME) });
		}
		return found;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mContacts.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, mContacts.size());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app deletes no contact");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app updates no contact");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
