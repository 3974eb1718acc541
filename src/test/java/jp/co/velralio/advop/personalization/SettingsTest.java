/*
 * Drives the settings screen and compares its rendered rows. Choosing LDAP or cloud must show the
 * matching fields and buttons and hide and disable the others. Invalid LDAP addresses must be
 * refused with a buzzer tone and leave the old value. Switching the function off must disable the
 * fields and hide the cloud buttons. A separate test checks that the screen's worker thread lives
 * only as long as the screen.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;
import stubs.device.Start;

/** The settings screen shows the fields and buttons of the choice, and refuses a bad address. */
public class SettingsTest extends DeviceTest {

    @Test
    public void fieldsAndButtonsFollowTheChoices() {
        // The domain is set before the screen opens, so the first rendering already shows it.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putString("CLOUD_DOMAIN_NAME", "cloud.example").commit();
        ServiceSettingActivity activity = openSettings();
        change(activity, "WHERE_DATA_SAVED", "ldap");
        assertEquals("[  Use personalization service: on,   Where data will be saved: LDAP server,"
                + "   LDAP server address: 0.0.0.0,   Collect usage log: off,"
                + "   Cloud domain name: cloud.example [hidden] [disabled],   Tenant ID: null [hidden] [disabled],"
                + "   Tenant password: Not set [hidden] [disabled],   [Create new tenant] [hidden],"
                + "   [Check tenant] [hidden],   [Check connection]]", Start.screen(activity).toString());

        change(activity, "LDAP_SERVER_ADDRESS", "192.168.1.300");
        change(activity, "LDAP_SERVER_ADDRESS", "server.example");
        assertTrue(Start.screen(activity).contains("  LDAP server address: 0.0.0.0"));
        assertEquals("the buzzer sounds for each refusal", 2, tones(108));
        change(activity, "LDAP_SERVER_ADDRESS", "10.0.0.1");
        assertTrue(Start.screen(activity).contains("  LDAP server address: 10.0.0.1"));

        change(activity, "WHERE_DATA_SAVED", "cloud");
        // A set password is shown masked; once cleared further down, it shows Not set.
        change(activity, "CLOUD_TENANT_PASS", "secret");
        assertEquals("[  Use personalization service: on,   Where data will be saved: Cloud,"
                + "   LDAP server address: 10.0.0.1 [hidden] [disabled],   Collect usage log: off,"
                + "   Cloud domain name: cloud.example,   Tenant ID: null,   Tenant password: ********,"
                + "   [Create new tenant],   [Check tenant],   [Check connection] [hidden]]", Start.screen(activity).toString());

        change(activity, "IS_FUNC_ENABLED", false);
        List<String> off = Start.screen(activity);
        // Rows are read by index, with 4 the domain, 6 the password and 7 the create button, so
        // adding a row to the screen shifts these indexes.
        assertEquals("  Cloud domain name: cloud.example [disabled]", off.get(4));
        assertEquals("  [Create new tenant] [hidden]", off.get(7));
        change(activity, "CLOUD_TENANT_PASS", "");
        assertEquals("  Tenant password: Not set [disabled]", Start.screen(activity).get(6));
    }

    @Test
    public void leavingTheScreenEndsItsWorkerThread() {
        long before = threads("PS:AC:SSA_sub");
        // setup takes the activity through to resumed, which must start exactly one more thread
        // with this name.
        ActivityController<ServiceSettingActivity> screen = Robolectric.buildActivity(ServiceSettingActivity.class).setup();
        assertEquals(before + 1, threads("PS:AC:SSA_sub"));
        screen.pause().stop().destroy();
        assertTrue(device.runUntil(() -> threads("PS:AC:SSA_sub") == before, 2000));
    }

    /**
     * Counts the tones of the given type played so far in the test.
     */
    private static long tones(int code) {
        return ShadowToneGenerator.getPlayedTones().stream().filter(t -> t.type() == code).count();
    }
}
