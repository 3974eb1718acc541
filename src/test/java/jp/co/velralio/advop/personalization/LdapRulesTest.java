/*
 * Sends requests to the stub LDAP server with the store set to ldap. All kinds of one user and
 * client must share one JSON record keyed by user and client package, and the record must go once
 * its last kind is deleted. An explicit owner, a KIND_ALL delete, a changed password and a stopped
 * server each map to a fixed result code. The settings screen's connection check then reports the
 * stopped server.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.junit.Test;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;

/** The LDAP-type store's rules: kinds in one record, and the result codes that ServerAccessor maps. */
public class LdapRulesTest extends DeviceTest {

    @Test
    public void kindsShareARecordAndFailuresAreMapped() {
        device.ldap.users.put("alice", "pw");
        // The preferences are written directly and committed synchronously, so the requests below
        // see them without opening the settings screen.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("WHERE_DATA_SAVED", "ldap")
                .putString("LDAP_SERVER_ADDRESS", "127.0.0.1").commit();
        device.login(11, "alice", "pw", false);
        request("SAVE", "kind1", "v1", null, null);
        request("SAVE", "kind2", "v2", null, null);
        assertEquals("{\"kind1\":\"v1\",\"kind2\":\"v2\"}", device.ldap.records.get("alice/" + CLIENT));
        assertEquals("0 0", request("DELETE", "kind1", null, null, "ONE"));
        assertEquals("{\"kind2\":\"v2\"}", device.ldap.records.get("alice/" + CLIENT));
        assertEquals("no such kind", "0 -1", request("LOAD", "kind1", null, null, null));
        assertEquals("0 0", request("DELETE", "kind2", null, null, "ONE"));
        assertFalse("deleted with its last kind", device.ldap.records.containsKey("alice/" + CLIENT));

        assertEquals("an owner given", "0 -4", request("SAVE", "kind1", "v1", "owner", null));
        assertEquals("not the server's", "0 -4", request("DELETE", "kind1", null, null, "KIND_ALL"));
        // Changing the password on the server while the login keeps the old one makes loads and
        // saves alike fail with -103.
        device.ldap.users.put("alice", "changed");
        assertEquals("wrong password", "0 -103", request("LOAD", "kind1", null, null, null));
        assertEquals("0 -103", request("SAVE", "kind1", "v1", null, null));

        // Stopping the stub makes a load fail with -2, and the settings screen's connection check
        // then reports a failure.
        device.ldap.stop();
        assertEquals("server down", "0 -2", request("LOAD", "kind1", null, null, null));
        ServiceSettingActivity activity = openSettings();
        assertEquals("Failed: A value is not valid.", tap(activity, R.id.ldap_btn_check_connection));
    }
}
