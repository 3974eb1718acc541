/*
 * Saves and loads one kind for a logged-in user, then destroys the service. Its worker threads
 * must end, and a new request must bring the service back. The HDD database is then read directly:
 * the row must hold the client package and kind as plain text, the info encoded, and an owner that
 * contains the user name.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import jp.co.velralio.advop.personalization.app.PersonalizationService;

/** Personal info saved on the HDD and loaded back, from the client's request to the result broadcast. */
public class PersonalInfoTest extends DeviceTest {

    @Test
    public void savedInfoIsLoadedBackAndStoredEncoded() {
        device.login(11, "alice", "pw", false);
        assertEquals("accepted, saved", "0 0", request("SAVE", "kind1", "value1", null, null));
        assertEquals("0 0 value1", request("LOAD", "kind1", null, null, null));
        device.destroyService(PersonalizationService.class);
        // The worker threads are counted by name, and the count must reach 0 within 2000 ms of
        // device time.
        assertTrue("the service's threads end", device.runUntil(() -> threads("PS:AP:PSVC_sub") == 0, 2000));
        assertEquals("created again for a request", "0 0 value1", request("LOAD", "kind1", null, null, null));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(HDD + "/sqlite.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select owner, pkg_name, kind, info from personalized_info", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(CLIENT, c.getString(1));
            assertEquals("kind1", c.getString(2));
            assertFalse(c.getString(3).contains("value1"));
            assertTrue("the owner is made of the user", c.getString(0).contains("alice"));
        } finally {
            db.close();
        }
    }
}
