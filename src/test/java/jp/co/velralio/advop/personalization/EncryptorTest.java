/*
 * Checks Encryptor through its one shared instance. Passwords must be stable for an installed
 * package and must throw for a package that is not installed. Encoding must hide the text, give a
 * different result on each call and still decode back. Entry ids must turn into folder-safe
 * strings and back, and strings the encoder did not produce must be refused.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.pm.PackageManager;

import org.junit.Test;

import jp.co.velralio.advop.personalization.common.Encryptor;

/** Encryptor's keys, encryption and entry ids, on which the HDD store and the files rest. */
public class EncryptorTest extends DeviceTest {

    @Test
    public void keysEncryptionAndEntryIds() throws Exception {
        Encryptor encryptor = Encryptor.getInstance();
        // The same package must give the same password on every call, or text encoded earlier
        // could not be decoded later.
        assertEquals(encryptor.generatePassword(device.app, CLIENT), encryptor.generatePassword(device.app, CLIENT));
        try {
            encryptor.generatePassword(device.app, "com.example.unknown");
            fail("a key for a package not installed");
        } catch (PackageManager.NameNotFoundException expected) {
        }
        String stored = encryptor.execEncode(device.app, CLIENT, "plain text");
        assertFalse(stored.contains("plain"));
        // Decoding below works from the stored string alone, so whatever varies between the two
        // encodings must travel inside that string.
        assertNotEquals("a fresh IV each time", stored, encryptor.execEncode(device.app, CLIENT, "plain text"));
        assertEquals("plain text", encryptor.execDecode(device.app, CLIENT, stored));

        String owner = encryptor.encodeEntryId2BASE64(device.app, 4294967039L);
        // The result is used as a folder name under the files folder, so it must hold no path
        // separator.
        assertFalse(owner.contains("/"));
        assertEquals(4294967039L, encryptor.decodeEntryIdFromBASE64(device.app, owner));
        // Neither a plain name nor Base64-shaped strings may decode to an id; each must throw
        // IllegalArgumentException rather than return a number.
        for (String folder : new String[] {"alice", "MQ==", "QQ"}) {
            try {
                encryptor.decodeEntryIdFromBASE64(device.app, folder);
                fail("not an entry id: " + folder);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
