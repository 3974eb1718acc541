/*
 * Follows when aplAclExist is posted. Enabling ACLs posts nothing until the network connects, a
 * second connect adds no post, and each controller reboot posts once more. A 503 on the post after
 * the last reboot is retried, and the retry's success keeps a later connect from posting again.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** aplAclExist is posted once ACLs are enabled on a connected network, and again after a reboot. */
public class AplAclExistTest extends DeviceTest {
    private static final String PATH = "/rws/addressbook/aplAclExist";

    @Test
    public void postedOnEnableAndConnectOnceThenAgainAfterReboot() {
        device.aclEnable(true);
        device.run(500);
        assertEquals("not connected yet", 0, device.gateway.postsTo(PATH).size());
        device.networkConnected(true);
        // Waits for the first post, then lets its answer arrive before reconnecting, so the post
        // counts as done.
        device.runUntil(() -> device.gateway.postsTo(PATH).size() == 1, 5000);
        device.run(500); // the post's answer
        device.networkConnected(true);
        device.run(1000);
        assertEquals(1, device.gateway.postsTo(PATH).size());
        device.controllerRebooted();
        device.runUntil(() -> device.gateway.postsTo(PATH).size() == 2, 5000);
        device.run(500);
        assertEquals(2, device.gateway.postsTo(PATH).size());

        device.gateway.faults.add(503); // busy once: the retry's success counts
        device.controllerRebooted();
        device.runUntil(() -> device.gateway.postsTo(PATH).size() == 3, 5000);
        device.run(500);
        // A reconnect after the retried post must not post a fourth time.
        device.networkConnected(true);
        device.run(1000);
        assertEquals(3, device.gateway.postsTo(PATH).size());
    }
}
