/*
 * Drives one device through four ACL events in order (set, get, get-all backup and update-all
 * restore), each sent as an extended user info event. Each step is checked through the JSON the
 * app posts to the gateway and through rows read back from the ACL content provider. The backup
 * step writes a CSV that the restore step edits and feeds back, so the steps can't be reordered.
 * AclTasksTest reuses apps() and event().
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The application ACL events, each answered with a post to the device's web API. */
public class AclEventsTest extends DeviceTest {
    /**
     * Component name of the one client activity given an ACL here: the client package, a slash,
     * then a relative class name.
     */
    static final String ACTIVITY = CLIENT + "/.Main";
    static final String ACL = "content://" + PKG + ".acl/aclInfo";

    /**
     * One installed app keyed by its component; the inner map gives its label Client, a limited
     * ACL setting and a default usable flag of 1.
     */
    static HashMap<String, HashMap<String, String>> apps() {
        HashMap<String, String> app = new HashMap<>();
        app.put("ACTIVITY_NAME", "Client");
        app.put("ACL_SETTING", "limited");
        app.put("DEFAULT_USABLE", "1");
        HashMap<String, HashMap<String, String>> apps = new HashMap<>();
        apps.put(ACTIVITY, app);
        return apps;
    }

    /**
     * Writes JSON with single quotes, then swaps every one for a double quote; event("x", "{}")
     * gives {"id":"1","event":"x","data":{"x":{}}}. Data can therefore hold no single quote meant
     * to stay.
     */
    static String event(String name, String data) {
        return ("{'id':'1','event':'" + name + "','data':{'" + name + "':" + data + "}}").replace('\'', '"');
    }

    @Test
    public void eventsWriteReadBackUpAndRestoreTheAcls() throws Exception {
        device.setHdd(true);
        device.othersAnsweredFirst = true; // each task waits out the results of other requests
        device.putApps(apps());
        // Entry 5 gets one app with authority false, which the provider is expected to store as
        // ACL value 0.
        device.extUserInfoEvent(event("addressbook_set_extinfo", "{'requestId':'r1','requestKind':1,'entryId':'5',"
                + "'aplAclInfo':{'chAplInfo':[{'activityName':'" + ACTIVITY + "'}],'aplAclAuthInfo':[{'authority':false}]}}"));
        assertEquals("{\"requestId\":\"r1\",\"result\":true}", await("/rws/addressbook/extinfoSetResult").get(0));
        assertEquals("[5|" + ACTIVITY + "|0]", aclRows("entryId = 5"));

        // The answer is checked by substrings, so extra fields or their order don't fail it; the
        // display name Client comes from apps().
        device.extUserInfoEvent(event("addressbook_get_extinfo", "{'requestId':'r2','requestKind':1,'lang':3,'entryId':'5'}"));
        String got = await("/rws/addressbook/extinfoGetResult").get(0);
        assertTrue(got, got.contains("\"activityName\":\"" + ACTIVITY + "\",\"activityDisplayName\":\"Client\"")
                && got.contains("\"aplAclAuthInfo\":[{\"authority\":false}]") && got.contains("\"result\":true"));

        // Command 1 asks for a backup; the answer names r3.csv, after the request id, under the
        // backup folder, which is then read straight from the HDD path.
        device.extUserInfoEvent(event("addressbook_get_all_extinfo", "{'requestId':'r3','command':1}"));
        String all = await("/rws/addressbook/extinfoGetAllResult").get(0);
        assertTrue(all, all.contains("\"result\":true") && all.contains("/jp.co.velralio.advop.personalization/backup/r3.csv"));
        String csv = FileUtils.readFileToString(new File(HDD + "/backup/r3.csv"), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains(",ACL_TABLE_INFO,5,") && csv.contains(",ACL_INFO," + ACTIVITY + ",limited,1"));

        // Rewrites the entry id of the ACL_TABLE_INFO row from 5 to 7, so restored rows can be
        // told apart from the old ones.
        FileUtils.writeStringToFile(new File(HDD + "/restore/r4.csv"), csv.replace(",ACL_TABLE_INFO,5,", ",ACL_TABLE_INFO,7,"),
                StandardCharsets.UTF_8);
        device.extUserInfoEvent(event("addressbook_update_all_extinfo",
                "{'requestId':'r4','command':1,'filePath':'jp.co.velralio.advop.personalization/restore/r4.csv'}"));
        assertEquals("{\"requestId\":\"r4\",\"result\":true}", await("/rws/addressbook/extinfoUpdateAllResult").get(0));
        // Entry 7 now holds the file's rows and entry 5 none, so the restore is expected to
        // replace the table, not add to it.
        assertEquals("the rows put back from the file", "[7|" + ACTIVITY + "|0]", aclRows("entryId = 7"));
        assertEquals("[]", aclRows("entryId = 5"));
    }

    /**
     * Runs the device until at least one post to path is seen, failing with path as message
     * otherwise; returns every post to path, first one at index 0.
     */
    private List<String> await(String path) {
        assertTrue(path, device.runUntil(() -> !device.gateway.postsTo(path).isEmpty(), 15000));
        return device.gateway.postsTo(path);
    }

    /**
     * Lists matching aclInfo rows as [entryId|componentName|aclInfo, ...], relying on the
     * provider's default column and row order since no projection or sort is given; no rows gives
     * [].
     */
    String aclRows(String selection) {
        StringBuilder rows = new StringBuilder("[");
        try (Cursor c = device.app.getContentResolver().query(Uri.parse(ACL), null, selection, null, null)) {
            while (c.moveToNext()) {
                // A separator is added only once the builder holds more than its opening bracket.
                rows.append(rows.length() > 1 ? ", " : "").append(c.getLong(0)).append('|').append(c.getString(1))
                        .append('|').append(c.getInt(2));
            }
        }
        return rows.append(']').toString();
    }
}
