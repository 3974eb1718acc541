/*
 * Checks that after an address book change event with a new generation number, an entry the
 * gateway dropped leaves the cache and its owner's file folder is deleted. Another entry's folder
 * and folders not named after an entry id stay.
 */
package jp.co.velralio.advop.personalization;

import static jp.co.velralio.advop.personalization.AddressBookTest.query;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** An entry dropped from the address book leaves the cache, and its user's files go. */
public class AddressBookChangeTest extends DeviceTest {

    @Test
    public void droppedEntryAndItsFilesGoAfterAnAddressBookEvent() {
        device.setHdd(true);
        AddressBookTest.syncAddressBook(device);
        File files = new File(HDD + "/files");
        File entry1 = new File(files, owner(1) + "/" + CLIENT);
        File entry3 = new File(files, owner(3) + "/" + CLIENT);
        entry1.mkdirs();
        entry3.mkdirs();
        for (String user : new String[] {"alice", "bob", "carol", "dave", "erin", "frank"}) {
            new File(files, user).mkdirs(); // owners that are no entry ids are skipped
        }

        // Drops the third entry added by syncAddressBook, entry id 3; the changed generation
        // number marks the book as changed.
        device.gateway.entries.remove(2);
        device.gateway.generationNum = "2";
        device.addressBookChanged();
        // Waits for both the cache to hold two entries and entry 3's folder to be gone, since the
        // two may finish in either order.
        assertTrue(device.runUntil(() -> query(device, "entries?authorizedUser=admin", "entryId").size() == 2
                && !entry3.exists(), 20000));
        assertTrue(entry1.isDirectory());
        assertTrue(new File(files, "frank").isDirectory());
    }

    /**
     * Folder name of an entry's owner: the entry id as decimal text, Base64 encoded URL-safe
     * without padding or line breaks.
     */
    private static String owner(long entryId) {
        return Base64.encodeToString(String.valueOf(entryId).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
