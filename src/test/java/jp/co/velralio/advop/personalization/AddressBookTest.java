package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.device.Device;

/** The address book cache, synced from the device's web API and queried. */
public class AddressBookTest extends DeviceTest {
    static final String BOOK = "content://" + PKG + ".addressbook/";

    /**
     * Gives the gateway three entries (one with a mail address, one with a fax number), a group of
     * the first two, two tags and the read ACLs, then connects; runs until the cache has synced.
     */
    static void syncAddressBook(Device device) {
        device.gateway.entries.add(json("{'entryId':'1','name':'Ann','entryKind':['address'],"
                + "'mailData':{'usage':['mail'],'mailAddress':'ann@example.com','sendViaSmtp':false}}"));
        device.gateway.entries.add(json("{'entryId':'2','name':'Ben','entryKind':['address'],"
                + "'faxData':{'faxNumber':'0123','internationalTxMode':false}}"));
        device.gateway.entries.add(json("{'entryId':'3','name':'Cid','entryKind':['address']}"));
        device.gateway.entries.add(json("{'entryId':'10','name':'Team','entryKind':['group']}"));
        device.gateway.groups.add(json("{'groupId':'10','entryList':['1','2'],'entryNum':2}"));
        device.gateway.tags.add(json(tag(1, "['3']")));
        device.gateway.tags.add(json(tag(2, "['2','1']")));
        device.gateway.aclInfo.add(json("{'accountEntryId':'1','readAclEntryId':['guest']}"));
        device.gateway.aclInfo.add(json("{'accountEntryId':'2','readAclEntryId':['1']}"));
        device.gateway.aclInfo.add(json("{'accountEntryId':'3','readAclEntryId':['1']}"));
        device.gateway.aclInfo.add(json("{'accountEntryId':'10','readAclEntryId':['guest']}"));
        device.connect();
        assertTrue(device.runUntil(() -> {
            try {
                return query(device, "entries?authorizedUser=admin", "entryId").size() == 3;
            } catch (IllegalStateException e) {
                return false; // error.system_busy until the sync ends
            }
        }, 20000));
    }

    static Object json(String text) {
        return JsonParser.parseString(text.replace('\'', '"'));
    }

    /** A tag whose first priority holds entries; the other nine are empty. */
    static String tag(int id, String entries) {
        StringBuilder lists = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            lists.append(i > 1 ? "," : "").append("'tagPriority_").append(i).append("':").append(i == 1 ? entries : "[]");
        }
        return "{'tagId':" + id + ",'entryNum':2,'keyDisplay':'T" + id + "','tagsEntryList':{" + lists + "}}";
    }

    /** The rows of a query, columns joined by '|'. */
    static List<String> query(Device device, String path, String... projection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = device.app.getContentResolver().query(Uri.parse(BOOK + path), projection, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void entriesServedByTheGatewayAreQueried() {
        syncAddressBook(device);
        assertEquals("[1|Ann|ann@example.com, 2|Ben|, 3|Cid|]",
                query(device, "entries?authorizedUser=admin", "entryId", "name", "mailData_mailAddress").toString());
        assertEquals("a guest sees the entries readable by guests",
                "[1|Ann]", query(device, "entries?authorizedUser=guest", "entryId", "name").toString());
    }
}
