/*
 * Checks the Database's file-record rules and how DynamicConfigManager reads experiments from
 * stored JSON, each test on the hosted application.
 */
package tool.sms.secret.boxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import tool.sms.secret.boxes.utilities.Database;
import tool.sms.secret.boxes.utilities.DynamicConfigManager;

public class DataRulesTest extends HostedApp {

	/**
	 * Writes the raw JSON under the preferences key the experiment reads use, replacing any
	 * earlier value.
	 */
	private void storeConfig(String json) {
		app.getSharedPreferences("com.keepsafe.preferences", Context.MODE_PRIVATE).edit().putString("dynamic-config", json).commit();
	}

	@Test
	public void fileRecordsAreKeyedByTheCurrentPath() {
		Database db = app.mDatabase;
		// A record needs an original path; a current path already recorded is refused, even with a
		// different original.
		assertFalse(db.addHash(null, "/hidden/a"));
		assertTrue(db.addHash("/sdcard/a.jpg", "/hidden/a"));
		assertFalse(db.addHash("/sdcard/b.jpg", "/hidden/a"));
		// Lookups go by the current path only: the original path finds nothing.
		assertEquals("/sdcard/a.jpg", db.getOriginalDirectory("/hidden/a"));
		assertNull(db.getOriginalDirectory("/sdcard/a.jpg"));

		// Moving a record re-keys it, so the old current path no longer answers and a second move
		// from it fails.
		assertTrue(db.updateHash("/hidden/a", "/hidden/b"));
		assertFalse(db.updateHash("/hidden/a", "/hidden/c"));
		assertNull(db.getOriginalDirectory("/hidden/a"));
		assertEquals("/sdcard/a.jpg", db.getOriginalDirectory("/hidden/b"));

		// Removing null or an already removed path returns false.
		assertFalse(db.removeHash(null));
		assertTrue(db.removeHash("/hidden/b"));
		assertFalse(db.removeHash("/hidden/b"));
		assertNull(db.getOriginalDirectory("/hidden/b"));
	}

	@Test
	public void resetDropsOnlyTheFileRecords() {
		Database db = app.mDatabase;
		db.addHash("/sdcard/a.jpg", "/hidden/a");
		hiddenSms(7, "5551234", "kept", 1, 1000);
		// Only file records go: the hidden message of thread 7 survives, and the old current path
		// can be recorded again.
		db.reset();
		assertNull(db.getOriginalDirectory("/hidden/a"));
		assertEquals(1, db.getThread(7).getCount());
		assertTrue(db.addHash("/sdcard/a.jpg", "/hidden/a"));
	}

	@Test
	public void experimentsAreReadFromTheStoredConfig() throws Exception {
		// With no stored config nothing is active and no values exist.
		assertFalse(DynamicConfigManager.isInExperiment(app, "invite-body"));
		assertNull(DynamicConfigManager.getExperimentValueFromJson(app, "invite-body"));

		storeConfig("{\"invite-body\": {\"isActive\": true, \"values\": {\"inviteMessage\": \"Join me\"}},"
				+ " \"paused\": {\"isActive\": false, \"values\": {}}, \"unflagged\": {\"values\": {}}}");
		// Active only with isActive true; a false or missing flag, or a missing name, reads as
		// inactive.
		assertTrue(DynamicConfigManager.isInExperiment(app, "invite-body"));
		assertFalse(DynamicConfigManager.isInExperiment(app, "paused"));
		assertFalse(DynamicConfigManager.isInExperiment(app, "unflagged"));
		assertFalse(DynamicConfigManager.isInExperiment(app, "missing"));
		assertEquals("Join me", DynamicConfigManager.getExperimentValueFromJson(app, "invite-body").getString("inviteMessage"));
		// Values count whether the experiment is active or not, but need a values object.
		assertTrue(DynamicConfigManager.hasExperimentValues(app, "unflagged"));
		assertFalse(DynamicConfigManager.hasExperimentValues(app, "missing"));

		storeConfig("{\"invite-body\": {\"isActive\": true}}");
		assertFalse(DynamicConfigManager.hasExperimentValues(app, "invite-body"));
		// Text that is not JSON reads as no experiments rather than failing.
		storeConfig("not json");
		assertFalse(DynamicConfigManager.isInExperiment(app, "invite-body"));
		assertFalse(DynamicConfigManager.hasExperimentValues(app, "invite-body"));
	}
}
