/*
 * Exercises the ACL content provider straight through a ContentResolver. aplInfo registers apps
 * for the default user, aclInfo holds per-entry ACL values, and deletes on either table reach the
 * other as the assertions show. The second half checks which malformed requests are refused with
 * which exception type. It then registers 600 apps to check that a single-value insert fills a row
 * for each. rows() and count() read only aclInfo, where both tables' data shows.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

/** The ACL provider's aclInfo and aplInfo, and the requests it refuses. */
public class AclProviderTest extends DeviceTest {
    /**
     * Base URI; each request appends aclInfo or aplInfo and optional query parameters such as
     * entryId or all.
     */
    static final String ACL = "content://" + PKG + ".acl/";
    static final String APP_A = CLIENT + "/.A";
    static final String APP_B = CLIENT + "/.B";

    @Test
    public void aclsAndAppsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = device.app.getContentResolver();
        ContentValues apps = new ContentValues();
        apps.put(APP_A, 1);
        apps.put(APP_B, 0);
        // Each key becomes a registered app with its value as default ACL; the rows appear under
        // entry id -2, the default user.
        resolver.insert(Uri.parse(ACL + "aplInfo"), apps);
        assertEquals("the default user's rows", "[-2|" + APP_A + "|1, -2|" + APP_B + "|0]", rows("entryId = -2"));

        ContentValues acl = new ContentValues();
        acl.put(APP_A, 0);
        // The entry id travels in the URI, not the values; the insert answers with the plain
        // aclInfo URI, and apps not given get ACL 0.
        assertEquals(Uri.parse(ACL + "aclInfo"), resolver.insert(Uri.parse(ACL + "aclInfo?entryId=5"), acl));
        assertEquals("apps not given are 0", "[5|" + APP_A + "|0, 5|" + APP_B + "|0]", rows("entryId = 5"));
        acl.put(APP_A, 1);
        // Only the app given changes, so one row is counted.
        assertEquals(1, resolver.update(Uri.parse(ACL + "aclInfo?entryId=5"), acl, null, null));
        assertEquals("[5|" + APP_A + "|1]", rows("entryId = 5 and aclInfo = 1"));
        // Both rows of entry 5 go, so the count is 2.
        assertEquals(2, resolver.delete(Uri.parse(ACL + "aclInfo"), "entryId = ?", new String[] {"5"}));
        assertEquals("[]", rows("entryId = 5"));

        // Removing an app from aplInfo also removes its aclInfo rows, leaving only APP_A of the
        // default user.
        assertEquals(1, resolver.delete(Uri.parse(ACL + "aplInfo"), "componentName = ?", new String[] {APP_B}));
        assertEquals("an app's rows go with it", "[-2|" + APP_A + "|1]", rows(null));
        // all=true clears the remaining apps; the test expects a count of 1 and an empty aclInfo
        // afterwards.
        assertEquals(1, resolver.delete(Uri.parse(ACL + "aplInfo?all=true"), null, null));
        assertEquals("[]", rows(null));

        // refusals
        ContentValues unknownApp = new ContentValues();
        unknownApp.put("com.example.none/.X", 1);
        ContentValues outOfRange = new ContentValues();
        outOfRange.put(APP_A, 2);
        // Refused in turn: no entryId, a non-numeric entryId, an unregistered app, an ACL of 2, a
        // query or update on aplInfo, and an unknown path.
        refused(() -> resolver.insert(Uri.parse(ACL + "aclInfo"), acl), IllegalArgumentException.class);
        refused(() -> resolver.insert(Uri.parse(ACL + "aclInfo?entryId=abc"), acl), IllegalArgumentException.class);
        refused(() -> resolver.insert(Uri.parse(ACL + "aclInfo?entryId=5"), unknownApp), IllegalArgumentException.class);
        refused(() -> resolver.insert(Uri.parse(ACL + "aplInfo"), outOfRange), IllegalArgumentException.class);
        refused(() -> resolver.query(Uri.parse(ACL + "aplInfo"), null, null, null, null), UnsupportedOperationException.class);
        refused(() -> resolver.update(Uri.parse(ACL + "aplInfo"), acl, null, null), UnsupportedOperationException.class);
        refused(() -> resolver.query(Uri.parse(ACL + "other"), null, null, null, null), IllegalArgumentException.class);

        // With 600 apps registered, inserting one value for entry 6 must still create a row for
        // every app, 599 of them at 0.
        ContentValues many = new ContentValues();
        for (int i = 0; i < 600; i++) {
            many.put(CLIENT + "/.App" + i, 1);
        }
        resolver.insert(Uri.parse(ACL + "aplInfo"), many);
        ContentValues one = new ContentValues();
        one.put(CLIENT + "/.App0", 0);
        resolver.insert(Uri.parse(ACL + "aclInfo?entryId=6"), one);
        assertEquals("a user's ACL beside 600 apps", 600, count("entryId = 6"));
    }

    private int count(String selection) {
        try (Cursor c = device.app.getContentResolver().query(Uri.parse(ACL + "aclInfo"), null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * fail() throws an AssertionError, which is no RuntimeException, so a request that returns
     * normally is not caught and fails the test; the exception class must match exactly, a
     * subclass fails.
     */
    private void refused(Runnable request, Class<? extends Exception> refusal) {
        try {
            request.run();
            fail("not refused");
        } catch (RuntimeException e) {
            assertEquals(refusal, e.getClass());
        }
    }

    /**
     * Like AclEventsTest.aclRows but with an explicit projection and sorted by entry id, then
     * component, so multi-row results compare in a fixed order.
     */
    private String rows(String selection) {
        StringBuilder rows = new StringBuilder("[");
        try (Cursor c = device.app.getContentResolver().query(Uri.parse(ACL + "aclInfo"),
                new String[] {"entryId", "componentName", "aclInfo"}, selection, null, "entryId, componentName")) {
            while (c.moveToNext()) {
                rows.append(rows.length() > 1 ? ", " : "").append(c.getLong(0)).append('|').append(c.getString(1))
                        .append('|').append(c.getInt(2));
            }
        }
        return rows.append(']').toString();
    }
}
