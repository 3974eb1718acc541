/*
 * Checks two task paths of the ACL events. A get-all backup followed at once by its cancel command
 * is answered with a cancel error, and update-all runs from files outside the restore folder. It
 * ends by asking the device's monitor whether the app holds off shutdown, which it must not.
 */
package jp.co.velralio.advop.personalization;

import static jp.co.velralio.advop.personalization.AclEventsTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import stubs.device.Device;

/** The ACL event tasks: a cancelled get-all, and an update-all that leaves the HDD free. */
public class AclTasksTest extends DeviceTest {

    @Test
    public void cancelIsPostedAndUpdateAllLeavesTheHddFree() throws Exception {
        device.setHdd(true);
        device.putApps(AclEventsTest.apps());
        // Both events go together, command 1 then command 2 with the same request id, so the
        // cancel reaches the running backup and the one answer is the cancel error.
        device.extUserInfoEvent(event("addressbook_get_all_extinfo", "{'requestId':'r5','command':1}"),
                event("addressbook_get_all_extinfo", "{'requestId':'r5','command':2}"));
        String path = "/rws/addressbook/extinfoGetAllResult";
        assertTrue(device.runUntil(() -> !device.gateway.postsTo(path).isEmpty(), 15000));
        assertEquals("{\"requestId\":\"r5\",\"result\":false,\"errorReason\":\"cancel\"}", device.gateway.postsTo(path).get(0));

        // a file outside restore/, with no restore folder to empty
        FileUtils.deleteDirectory(new File(HDD + "/restore"));
        // A one-line EXTINFO file; only that a result is posted is checked, not its value.
        FileUtils.writeStringToFile(new File(HDD + "/r6.csv"), "EXTINFO,0\n", StandardCharsets.UTF_8);
        device.extUserInfoEvent(event("addressbook_update_all_extinfo",
                "{'requestId':'r6','command':1,'filePath':'jp.co.velralio.advop.personalization/r6.csv'}"));
        String update = "/rws/addressbook/extinfoUpdateAllResult";
        assertTrue(device.runUntil(() -> !device.gateway.postsTo(update).isEmpty(), 15000));

        // An ACL_TABLE_INFO row whose ACL field is x; the update must skip it and still report
        // true.
        FileUtils.writeStringToFile(new File(HDD + "/r7.csv"), ",ACL_TABLE_INFO,7,1,x\n", StandardCharsets.UTF_8);
        device.extUserInfoEvent(event("addressbook_update_all_extinfo",
                "{'requestId':'r7','command':1,'filePath':'jp.co.velralio.advop.personalization/r7.csv'}"));
        // r6's answer came first, so r7's is the second post to the update path.
        assertTrue("a row whose ACL is no number is skipped", device.runUntil(() -> device.gateway.postsTo(update).size() == 2, 15000));
        assertEquals("{\"requestId\":\"r7\",\"result\":true}", device.gateway.postsTo(update).get(1));
        // Asks the monitor to suppress shutdown with ID 1; no extra under the app's package means
        // the app doesn't refuse it.
        Intent suppress = new Intent(Device.MONITOR + "SUPPRESS_ASK");
        suppress.putExtra("ID", 1);
        assertFalse("shutdown not refused", device.ask(suppress).extras.containsKey(PKG));
    }
}
