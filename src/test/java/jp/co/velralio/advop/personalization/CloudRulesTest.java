/*
 * Sets the cloud store in preferences directly and checks the result codes of personal info
 * requests. Data sits in one cloud record per tenant, user and client package, keyed by info kind.
 * Codes seen: 0 success, -1 no such kind, -2 failed access, -4 a request refused on the cloud
 * store, -103 wrong tenant password.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.junit.Test;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;

/** The cloud store's rules: kinds kept apart in one record, and the result codes that CloudAccessor maps. */
public class CloudRulesTest extends DeviceTest {

    @Test
    public void kindsShareARecordAndFailuresAreMapped() {
        device.cloud.tenants.put("t1", "tenantpw");
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("WHERE_DATA_SAVED", "cloud")
                .putString("CLOUD_DOMAIN_NAME", "localhost").putString("CLOUD_TENANT_ID", "t1")
                .putString("CLOUD_TENANT_PASS", "tenantpw").commit();
        device.login(11, "alice", "pw", false);
        request("SAVE", "kind1", "v1", null, null);
        request("SAVE", "kind2", "v2", null, null);
        // kind2 loads alone, though kind1 went into the same record.
        assertEquals("0 0 v2", request("LOAD", "kind2", null, null, null));
        device.cloud.faults.add(503); // the read before the write fails once
        // A save reads the record before writing it; with that read failing the save answers -2
        // and kind3 isn't written.
        assertEquals("a failed read stops the save", "0 -2", request("SAVE", "kind3", "v3", null, null));
        assertEquals("the other kinds kept", "0 0 v1", request("LOAD", "kind1", null, null, null));
        assertEquals("0 0", request("DELETE", "kind1", null, null, "ONE"));
        assertEquals("no such kind", "0 -1", request("LOAD", "kind1", null, null, null));
        assertEquals("0 0", request("DELETE", "kind2", null, null, "ONE"));
        // Deleting the last kind removes the whole record.
        assertFalse("deleted with its last kind", device.cloud.records.containsKey("t1/alice/" + CLIENT));
        // An owner given and the PACKAGE_ALL delete target are both answered -4 on the cloud
        // store.
        assertEquals("an owner given", "0 -4", request("LOAD", "kind1", null, "owner", null));
        assertEquals("not the cloud's", "0 -4", request("DELETE", "kind1", null, null, "PACKAGE_ALL"));

        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("CLOUD_TENANT_PASS", "wrong").commit();
        assertEquals("wrong tenant password", "0 -103", request("LOAD", "kind1", null, null, null));
        assertEquals("0 -103", request("SAVE", "kind1", "v1", null, null));
        // The settings screen's tenant check fails the same way with the wrong password.
        ServiceSettingActivity activity = openSettings();
        assertEquals("Failed: Authentication failed.", tap(activity, R.id.cloud_btn_check_tenant));
        // With the cloud stub stopped, a load gets -2.
        device.cloud.stop();
        assertEquals("cloud down", "0 -2", request("LOAD", "kind1", null, null, null));
    }
}
