/*
 * Sends ASK_CURRENT_USER_HASH as an ordered broadcast and checks its final result code and extras
 * as the device's login state changes.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.device.Device;

/** The current user's hash, asked with the ordered broadcast ASK_CURRENT_USER_HASH. */
public class UserHashTest extends DeviceTest {

    /**
     * UserHashBusyTest uses this too. The answer carries the broadcast's final result code and
     * extras, and Device.ask marks it aborted if they don't arrive within 2000 ms.
     */
    static Device.Answer askHash(Device device, String pkg) {
        Intent intent = new Intent(PKG + ".ASK_CURRENT_USER_HASH");
        intent.putExtra("REQUESTING_PACKAGE", pkg);
        return device.ask(intent);
    }

    @Test
    public void loggedInUsersHashIsTheirFilesOwnerFolder() {
        device.login(42, "alice", "pw", false);
        Device.Answer answer = askHash(device, CLIENT);
        assertEquals(0, answer.code);
        // The expected hash is the entry id 42 as UTF-8 text in URL-safe Base64, without padding
        // or line wrapping.
        assertEquals(Base64.encodeToString("42".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), answer.extras.getString("USER_HASH"));

        // -2 comes back for a requesting package the app doesn't know, and -1 comes back once
        // guest() has cleared the user.
        assertEquals("unknown package", -2, askHash(device, "com.example.unknown").code);
        device.guest();
        assertEquals("nobody logged in", -1, askHash(device, CLIENT).code);
    }
}
