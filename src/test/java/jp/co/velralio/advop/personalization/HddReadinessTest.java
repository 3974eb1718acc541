/*
 * Steps HddStatus through its readiness values by setting the HDD and sending monitor result
 * broadcasts. Each sleep, panel, offline or shutdown state must make the HDD busy, and clearing
 * that state must make it ready again. It also checks the HddAccess marks: a start fails while
 * readiness is unknown, an end without a start leaves nothing marked, and one end clears repeated
 * starts of the same mark.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.common.HddStatus.eIsHddReady;
import stubs.device.Device;

/** HddStatus's readiness rules and HddAccess's marks, driven by the monitor service's broadcasts. */
public class HddReadinessTest extends DeviceTest {

    @Test
    public void readinessFollowsMountPowerPanelOfflineAndShutdown() {
        HddStatus status = HddStatus.getInstance();
        assertEquals("nothing known yet", eIsHddReady.UNKNOWN, status.isHddReady());
        assertFalse(HddAccess.PERSONALIZED_PROVIDER.start());
        device.setHdd(false);
        assertEquals(eIsHddReady.NOT_READY, status.isHddReady());
        HddAccess.PERSONALIZED_PROVIDER.end(); // without a start
        assertFalse(HddAccess.isHddAccessing());
        device.setHdd(true);
        assertEquals(eIsHddReady.READY, status.isHddReady());

        // The power mode is set back to 0 before the panel result is sent, so that only the panel
        // state can cause the next BUSY.
        device.send(result("POWER_MODE_RESULT", "POWER_MODE", 4, true));
        assertEquals("asleep", eIsHddReady.BUSY, status.isHddReady());
        device.send(result("POWER_MODE_RESULT", "POWER_MODE", 0, true));
        // The panel and offline results are sent with RESULT false and still change readiness.
        device.send(result("PANEL_STATE_RESULT", "PANEL_STATE", 2, false));
        assertEquals("panel asleep", eIsHddReady.BUSY, status.isHddReady());
        device.send(result("PANEL_STATE_RESULT", "PANEL_STATE", 0, false));
        device.send(result("APPLI_OFFLINE_RESULT", "MODE", 1, false));
        assertEquals("offline", eIsHddReady.BUSY, status.isHddReady());
        assertEquals(HddStatus.eOfflineMode.OFFLINE, status.getOfflineMode());
        device.send(result("APPLI_OFFLINE_RESULT", "MODE", 0, false));
        assertEquals(eIsHddReady.READY, status.isHddReady());
        // A ready shutdown answer keeps the HDD busy until a panel wake-up broadcast, which
        // carries no extras, makes it ready again.
        device.send(HddStatusTest.shutdownReady(true));
        assertEquals("shut down", eIsHddReady.BUSY, status.isHddReady());
        device.send(new Intent(Device.MONITOR + "PANEL_WAKEUP_INFO"));
        assertEquals(eIsHddReady.READY, status.isHddReady());

        // Both starts of the same mark succeed, and a single end then clears it, so repeated
        // starts are not counted.
        assertTrue(HddAccess.PERSONALIZATION_ACL.start());
        assertTrue(HddAccess.PERSONALIZATION_ACL.start());
        HddAccess.PERSONALIZATION_ACL.end();
        assertFalse("one end after repeated starts", HddAccess.isHddAccessing());
    }

    /**
     * Builds a monitor result broadcast: the action under the monitor prefix, one int extra under
     * the given key, and the boolean RESULT.
     */
    private static Intent result(String action, String key, int value, boolean result) {
        Intent intent = new Intent(Device.MONITOR + action);
        intent.putExtra(key, value);
        intent.putExtra("RESULT", result);
        return intent;
    }
}
