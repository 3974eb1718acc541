/*
 * Writes, reads and deletes per-owner files through the provider's content URIs and checks where
 * each file lands. User files go under the HDD's files folder, by user name and then caller
 * package. Entry-id files go under the app's internal data folder, in a folder named with the
 * entry id's unpadded URL-safe Base64. Deleting one user's file leaves another user's file
 * readable.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** Per-user files written, read and deleted through PersonalizedProvider. */
public class FilesTest extends DeviceTest {
    /**
     * Base of every file URI: the file name follows, and the owner goes in the user or entryId
     * query parameter; FileRefusalsTest shares it.
     */
    static final String FILES = "content://" + PKG + "/";

    @Test
    public void filesOfTwoOwnersAreKeptInTheirFolders() throws Exception {
        device.setHdd(true);
        device.callAs(CLIENT);
        write(FILES + "notes.txt?user=alice", "alice's notes");
        write(FILES + "notes.txt?user=bob", "bob's notes");
        // An entry id with location=emmc goes to internal storage rather than the HDD, as the path
        // check below shows.
        write(FILES + "notes.txt?entryId=42&location=emmc", "entry 42's notes");

        assertEquals("alice's notes", read(FILES + "notes.txt?user=alice"));
        assertEquals("bob's notes", read(FILES + "notes.txt?user=bob"));
        assertEquals("entry 42's notes", read(FILES + "notes.txt?entryId=42&location=emmc"));
        assertTrue(new File(HDD + "/files/alice/" + CLIENT + "/notes.txt").isFile());
        // The expected folder name is computed with the encoder's flags, not written out, so the
        // test follows the format: URL-safe, no line wrap, no padding.
        String owner42 = Base64.encodeToString("42".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertTrue(new File("/data/data/" + PKG + "/files/" + owner42 + "/" + CLIENT + "/notes.txt").isFile());

        // The delete is expected to return 0, and the next line still requires the file to be
        // gone.
        assertEquals(0, device.app.getContentResolver().delete(Uri.parse(FILES + "notes.txt?user=alice"), null, null));
        assertFalse(new File(HDD + "/files/alice/" + CLIENT + "/notes.txt").exists());
        assertEquals("bob's notes", read(FILES + "notes.txt?user=bob"));
    }

    /**
     * Writes the text as UTF-8 and closes the stream, then runs the device for 300 ms so that work
     * following the write can finish before the next request.
     */
    void write(String uri, String text) throws Exception {
        ContentResolver resolver = device.app.getContentResolver();
        try (OutputStream out = resolver.openOutputStream(Uri.parse(uri))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        device.run(300);
    }

    /**
     * Reads the whole stream as UTF-8; try-with-resources closes it even when the read throws.
     */
    String read(String uri) throws Exception {
        try (InputStream in = device.app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
