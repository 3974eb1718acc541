/*
 * Checks that HddStatus can wait for the HDD state and receive it from the monitor service. While
 * an HddAccess mark is held, the app must refuse the monitor's suppression ask and a sleep ask.
 * Once the mark ends, the app's package no longer appears in the suppression answer and readiness
 * reads BUSY. Marking the HDD unready then gives NOT_READY.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.FutureTask;

import org.junit.Test;

import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.common.HddStatus.eIsHddReady;
import stubs.device.Device;

/** The HDD state from the monitor service; shutdown and sleep refused while the HDD is in use. */
public class HddStatusTest extends DeviceTest {

    @Test
    public void hddStateIsAskedAndShutdownIsRefusedWhileInUse() throws Exception {
        HddStatus status = HddStatus.getInstance();
        // The wait blocks, so it runs on its own thread while this thread runs the device; the
        // 6000 ms limit is above the wait's 5000 ms timeout.
        FutureTask<eIsHddReady> ask = new FutureTask<>(() -> status.waitHddStatusReady(device.app, 5000));
        new Thread(ask).start();
        assertTrue(device.runUntil(ask::isDone, 6000));
        assertEquals(eIsHddReady.READY, ask.get());

        assertTrue(HddAccess.PERSONALIZATION_SERVICE.start());
        // While the service mark is held, the answer maps the app's package to false; the default
        // of true in the getter makes a missing key fail the check.
        Bundle refused = device.ask(suppress()).extras;
        assertFalse(refused.getBoolean(PKG, true));
        device.send(shutdownReady(false));
        assertTrue("sleep refused", device.ask(powerModeAsk()).aborted);
        // A power mode 0 result with RESULT true sets the state back to awake before the mark
        // ends.
        Intent stayAwake = new Intent(Device.MONITOR + "POWER_MODE_RESULT");
        stayAwake.putExtra("POWER_MODE", 0);
        stayAwake.putExtra("RESULT", true);
        device.send(stayAwake);

        HddAccess.PERSONALIZATION_SERVICE.end();
        // After the end, the package is absent from the answer rather than mapped to true.
        assertFalse(device.ask(suppress()).extras.containsKey(PKG));
        assertEquals("going down", eIsHddReady.BUSY, status.isHddReady());

        device.setHdd(false);
        assertEquals(eIsHddReady.NOT_READY, status.isHddReady());
    }

    static Intent suppress() {
        Intent intent = new Intent(Device.MONITOR + "SUPPRESS_ASK");
        intent.putExtra("ID", 1);
        return intent;
    }

    static Intent powerModeAsk() {
        Intent intent = new Intent(Device.MONITOR + "POWER_MODE_ASK");
        intent.putExtra("POWER_MODE", 4);
        return intent;
    }

    /**
     * Also used by HddReadinessTest; ANS carries whether shutdown is ready.
     */
    static Intent shutdownReady(boolean ready) {
        Intent intent = new Intent(Device.MONITOR + "ADVOP_SHUTDOWN_READY");
        intent.putExtra("ANS", ready);
        return intent;
    }
}
