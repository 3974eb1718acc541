/*
 * Sends the provider read requests that it must refuse, through the content resolver, and checks
 * the exception class of each refusal. The cases are path escapes, a bad user parameter, no user,
 * a missing file, callers that are unknown or are not system modules, and an HDD that is not
 * ready.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.security.InvalidParameterException;

import org.junit.Test;

/** PersonalizedProvider's refusals. */
public class FileRefusalsTest extends DeviceTest {

    @Test
    public void badRequestsAreRefused() {
        device.setHdd(true);
        device.callAs(CLIENT);
        assertRefused(FilesTest.FILES + "../../escape.txt?user=alice", InvalidParameterException.class);
        assertRefused(FilesTest.FILES + "notes.txt?user=../alice", InvalidParameterException.class);
        assertRefused(FilesTest.FILES + "notes.txt", InvalidParameterException.class);
        assertRefused(FilesTest.FILES + "missing.txt?user=alice", FileNotFoundException.class);
        device.callAs("com.example.unknown");
        assertRefused(FilesTest.FILES + "notes.txt?user=alice", InvalidParameterException.class);
        device.install("com.example.added", false); // an installed app that is no system module
        device.callAs("com.example.added");
        assertRefused(FilesTest.FILES + "notes.txt?user=alice", InvalidParameterException.class);
        device.callAs(CLIENT);
        // With the HDD marked not ready, the refusal must be an IllegalStateException, which is
        // kept apart from the parameter and caller refusals above.
        device.setHdd(false);
        assertRefused(FilesTest.FILES + "notes.txt?user=alice", IllegalStateException.class);
    }

    /**
     * Opens the URI for reading and closes it at once. fail throws an AssertionError, which is not
     * an Exception, so the catch does not swallow it. The class is compared exactly, so a subclass
     * of the expected refusal would fail, and the URI serves as the assertion message.
     */
    private void assertRefused(String uri, Class<? extends Exception> refusal) {
        try {
            device.app.getContentResolver().openInputStream(Uri.parse(uri)).close();
            fail("not refused: " + uri);
        } catch (Exception e) {
            assertEquals(uri, refusal, e.getClass());
        }
    }
}
