/*
 * Checks what the app leaves behind after start-up. It first gathers the class names of every
 * receiver that Robolectric records as registered, and requires five named ones among them. It
 * then renders the settings screen to text and compares that text with the expected one.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import stubs.device.Start;

/** The app started from its manifest: receivers registered, providers created, settings screen open. */
public class StartTest extends DeviceTest {

    @Test
    public void appStartsAndOpensTheSettingsScreen() {
        Set<String> receivers = new HashSet<>();
        // Robolectric keeps each receiver that was registered at run time. Only the class names
        // are kept, so duplicate instances or different filters don't change the set.
        for (ShadowApplication.Wrapper wrapper : shadowOf(device.app).getRegisteredReceivers()) {
            receivers.add(wrapper.getBroadcastReceiver().getClass().getName());
        }
        for (String registered : new String[] {"receiver.CerStateReceiver", "receiver.ConnectionStateReceiver",
                "receiver.WimRequestReceiver", "receiver.AplAclReceiver", "addressbook.AddressBookManager$1"}) {
            // The receiver's short name is the assertion message, so a failure shows which one is
            // missing.
            assertTrue(registered, receivers.contains(PKG + "." + registered));
        }
        // The expected text takes the stored cloud domain rather than a fixed value. If the key is
        // absent, the concatenation renders it as "null".
        String domain = PreferenceManager.getDefaultSharedPreferences(device.app).getString("CLOUD_DOMAIN_NAME", null);
        // The whole screen is compared item by item, with its [hidden] and [disabled] marks, so
        // any change of order, label or state fails the test.
        assertEquals("[  Use personalization service: on,   Where data will be saved: Device HDD,"
                + "   LDAP server address: 0.0.0.0 [hidden] [disabled],   Collect usage log: off,"
                + "   Cloud domain name: " + domain + " [hidden] [disabled],   Tenant ID: null [hidden] [disabled],"
                + "   Tenant password: Not set [hidden] [disabled],   [Create new tenant] [hidden],"
                + "   [Check tenant] [hidden],   [Check connection] [hidden]]", Start.screen(openSettings()).toString());
    }
}
