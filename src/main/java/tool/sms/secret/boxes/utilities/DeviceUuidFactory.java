/*
 * Gives a stable per-install UUID: the constructor reads it from a private preferences file, or
 * makes and saves a random one when none is stored yet.
 */
package tool.sms.secret.boxes.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random UUID for this install, made on first use and kept in the app's preferences.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device-uuid";

	private final UUID mUuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before the constructor returns and
			// later instances read the same value.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		mUuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return mUuid;
	}
}
