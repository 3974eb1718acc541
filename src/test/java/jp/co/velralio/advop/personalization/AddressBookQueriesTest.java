/*
 * Runs the entries, groups, tags and generation queries of the address book provider against the
 * data served by AddressBookTest.syncAddressBook. Kinds of contact data widen each other with OR,
 * while the address kind narrows the result with AND. It also checks that groups join a filtered
 * result, that a tag keeps its entries' order, and that a query without projection is refused.
 */
package jp.co.velralio.advop.personalization;

import static jp.co.velralio.advop.personalization.AddressBookTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The address book cache's queries, and SelectionBuilder's AND and OR through the entries query. */
public class AddressBookQueriesTest extends DeviceTest {

    @Test
    public void queriesFilterWidenAndOrder() {
        AddressBookTest.syncAddressBook(device);
        String admin = "entries?authorizedUser=admin";
        assertEquals("[1]", query(device, admin + "&hasEmail=1", "entryId").toString());
        // Entry 1 has a mail address and entry 2 a fax number, so asking for both gives both.
        assertEquals("OR between the kinds asked", "[1, 2]", query(device, admin + "&hasEmail=1&hasFaxNum=1", "entryId").toString());
        assertEquals("AND with the address kind", "[1]", query(device, admin + "&hasEmail=1&addressKind=address", "entryId").toString());
        // No entry has kind sender; the provider then throws an abort exception, which querySafe
        // turns into [].
        assertEquals("no sender", "[]", querySafe(admin + "&addressKind=sender"));
        // Entry 10 is the group; includeGroups adds it whether or not a filter matches it.
        assertEquals("includeGroups adds every group", "[1, 2, 3, 10]",
                query(device, admin + "&includeGroups=1", "entryId").toString());
        assertEquals("the filtered entries and the group", "[1, 10]",
                query(device, admin + "&includeGroups=1&hasEmail=1", "entryId").toString());
        // Tag 2 lists entries 2 then 1 in its first priority, and the query keeps that order.
        assertEquals("a tag's entries in its order", "[2, 1]", query(device, admin + "&tagId=2", "entryId").toString());
        // The regex cuts anything after a bar that follows the entry list 1,2, keeping the group
        // id and its two entries.
        assertEquals("[10|1,2]", query(device, "groups?authorizedUser=admin", "groupId", "entryList").toString()
                .replaceAll("(\\[10\\|1,2)\\|[^\\]]*", "$1"));
        assertEquals("[1|T1, 2|T2]", query(device, "tags", "tagId", "keyDisplay").toString());
        // After the first sync both the generation info and the change info read 1.
        assertEquals("1|1", query(device, "generation", "generationInfo", "allChangeInfo").get(0));
        try {
            query(device, admin, (String[]) null);
            fail("a query without projection");
        } catch (UnsupportedOperationException e) {
            assertEquals("error.invalid_projection", e.getMessage());
        }
    }

    /**
     * Runs the entries query, mapping the SQLiteAbortException for no match to an empty list.
     */
    private String querySafe(String path) {
        try {
            return query(device, path, "entryId").toString();
        } catch (android.database.sqlite.SQLiteAbortException e) {
            return "[]"; // error.not_matched
        }
    }
}
