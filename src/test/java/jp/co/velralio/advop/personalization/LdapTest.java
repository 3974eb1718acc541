/*
 * Chooses the LDAP store and server address on the settings screen and confirms that the
 * connection check succeeds against the stub server. It then saves and loads one kind for a
 * logged-in user and checks the JSON record stored on the server.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;

/** Personal info on the LDAP-type server chosen on the settings screen. */
public class LdapTest extends DeviceTest {

    @Test
    public void infoIsSavedAndLoadedOnTheServer() {
        device.ldap.users.put("alice", "pw");
        ServiceSettingActivity activity = openSettings();
        change(activity, "WHERE_DATA_SAVED", "ldap");
        change(activity, "LDAP_SERVER_ADDRESS", "127.0.0.1");
        assertEquals("Succeeded: Connected to the server.", tap(activity, R.id.ldap_btn_check_connection));

        device.login(11, "alice", "pw", false);
        assertEquals("0 0", request("SAVE", "kind1", "v1", null, null));
        assertEquals("{\"kind1\":\"v1\"}", device.ldap.records.get("alice/" + CLIENT));
        // On a successful load, the loaded value follows the two codes in the answer string.
        assertEquals("0 0 v1", request("LOAD", "kind1", null, null, null));
    }
}
