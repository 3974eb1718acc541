/*
 * Sets up cloud storage through the settings screen as a user would and creates a tenant there
 * after one failed attempt. It then saves and loads one kind of personal info for a logged-in
 * user. The record is checked straight in the cloud stub under tenant/user/client package, as a
 * JSON object keyed by kind.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;
import stubs.device.Start;

/** A tenant made on the settings screen, and personal info on the cloud. */
public class CloudTest extends DeviceTest {

    @Test
    public void tenantIsCreatedAndInfoIsSavedAndLoaded() {
        ServiceSettingActivity activity = openSettings();
        change(activity, "WHERE_DATA_SAVED", "cloud");
        change(activity, "CLOUD_DOMAIN_NAME", "localhost");
        change(activity, "CLOUD_TENANT_PASS", "tenantpw");
        // The first create gets a 200 without body and fails as an invalid value; the second
        // succeeds.
        device.cloud.faults.add(200); // an answer without a body: no tenant
        assertEquals("Failed: A value is not valid.", tap(activity, R.id.cloud_btn_create_new_tenant));
        assertEquals("Succeeded: A new tenant was created.", tap(activity, R.id.cloud_btn_create_new_tenant));
        // The new tenant id is kept in preferences, holds the password in the stub and is shown on
        // the screen.
        String tenant = PreferenceManager.getDefaultSharedPreferences(device.app).getString("CLOUD_TENANT_ID", null);
        assertEquals("tenantpw", device.cloud.tenants.get(tenant));
        assertTrue(Start.screen(activity).contains("  Tenant ID: " + tenant));
        assertEquals("Succeeded: The tenant ID and password are valid.", tap(activity, R.id.cloud_btn_check_tenant));

        device.login(11, "alice", "pw", false);
        assertEquals("0 0", request("SAVE", "kind1", "v1", null, null));
        assertEquals("{\"kind1\":\"v1\"}", device.cloud.records.get(tenant + "/alice/" + CLIENT));
        assertEquals("0 0 v1", request("LOAD", "kind1", null, null, null));
    }
}
