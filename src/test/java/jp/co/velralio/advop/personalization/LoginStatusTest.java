/*
 * Checks that a login clears LoginStatus, that waiting fills in the user name and password, and
 * that a logout clears it again.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import org.junit.Test;

import jp.co.velralio.advop.personalization.common.LoginStatus;

/** The login user and password, asked with GET_AUTH_INFO, kept until the next login or logout. */
public class LoginStatusTest extends DeviceTest {

    @Test
    public void userAndPasswordAreAskedAndKept() throws Exception {
        device.login(42, "alice", "pw", false);
        LoginStatus status = LoginStatus.getInstance();
        assertFalse("cleared by the login", status.isStatusReady());
        // The wait blocks, so it runs on another thread while the device runs here; the 6000 ms
        // limit is above the 5000 ms wait.
        FutureTask<Boolean> ask = new FutureTask<>(() -> status.waitLoginStatusReady(device.app, 5000));
        new Thread(ask).start();
        assertTrue(device.runUntil(ask::isDone, 6000));
        assertTrue(ask.get());
        assertEquals("alice", status.getUserName());
        assertEquals("pw", status.getPassword());
        device.guest();
        assertTrue("cleared by the logout", device.runUntil(() -> !status.isStatusReady(), 5000));
    }
}
