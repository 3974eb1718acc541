/*
 * Checks that the CertificationStatus singleton is ready after start-up and follows a login and a
 * switch to guest. The logged-in user is an authenticated non-admin with entry id 42, and a guest
 * has entry id -1.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jp.co.velralio.advop.personalization.common.CertificationStatus;

/** The certification state kept from CER_STATE and the asks' answers. */
public class CertificationTest extends DeviceTest {

    @Test
    public void loginAndLogoutReachTheCertificationState() {
        CertificationStatus status = CertificationStatus.getInstance();
        assertTrue("the answers came at the start", status.isStatusReady());
        device.login(42, "alice", "pw", false);
        // Login reaches the status asynchronously, so the test waits on the entry id before
        // checking the flags.
        assertTrue(device.runUntil(() -> status.getEntryId() == 42, 5000));
        assertTrue(status.isAuthUser());
        assertFalse(status.isGuest());
        assertFalse(status.isMachineAdmin());
        device.guest();
        assertTrue(device.runUntil(status::isGuest, 5000));
        assertEquals(-1, status.getEntryId());
    }
}
