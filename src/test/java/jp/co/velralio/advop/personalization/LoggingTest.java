/*
 * Checks that usage logs are sent only while LOGGING_FUNC is on, and only to the store that
 * WHERE_DATA_SAVED names: first the LDAP stub, then the cloud stub. Each log must name the client
 * package and carry a user hash, and must not contain the login password.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

/** With logging on, a logged-in user's load sends a usage log, without the password. */
public class LoggingTest extends DeviceTest {

    @Test
    public void loggedInLoadsAreLoggedOnTheServerInUse() {
        device.ldap.users.put("alice", "secretpw");
        device.cloud.tenants.put("t1", "tenantpw");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // The cloud settings are written up front, so the later switch to cloud needs only
        // WHERE_DATA_SAVED.
        prefs.edit().putString("WHERE_DATA_SAVED", "ldap").putString("LDAP_SERVER_ADDRESS", "127.0.0.1")
                .putString("CLOUD_DOMAIN_NAME", "localhost").putString("CLOUD_TENANT_ID", "t1")
                .putString("CLOUD_TENANT_PASS", "tenantpw").commit();
        device.login(11, "alice", "secretpw", false);
        request("SAVE", "kind1", "v1", null, null);
        request("LOAD", "kind1", null, null, null);
        // The device runs for 500 ms so that a log sent in the background would have arrived
        // before the count is checked.
        device.run(500);
        assertEquals("logging off", 0, device.ldap.logs.size());

        prefs.edit().putBoolean("LOGGING_FUNC", true).commit();
        request("LOAD", "kind1", null, null, null);
        assertTrue(device.runUntil(() -> device.ldap.logs.size() == 1, 5000));
        prefs.edit().putString("WHERE_DATA_SAVED", "cloud").commit();
        // The save comes first so that the load on the cloud store finds info there.
        request("SAVE", "kind1", "v1", null, null);
        request("LOAD", "kind1", null, null, null);
        assertTrue(device.runUntil(() -> device.cloud.logs.size() == 1, 5000));
        for (String log : new String[] {device.ldap.logs.get(0), device.cloud.logs.get(0)}) {
            assertTrue(log, log.contains("\"package_name\":\"" + CLIENT + "\"") && log.contains("\"user_hash\":\""));
            assertFalse(log, log.contains("secretpw"));
        }
    }
}
