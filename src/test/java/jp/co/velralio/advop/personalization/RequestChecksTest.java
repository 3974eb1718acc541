/*
 * Sends malformed or refused requests and checks that each is answered with a single result code.
 * Empty info or kind, an unknown delete target, ONE without a kind and an uninstalled package each
 * get -2; a request while the function is switched off gets -1.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;

/** RequestReceiver's request checks, answered in the result code. */
public class RequestChecksTest extends DeviceTest {

    @Test
    public void requestChecksAreAnsweredInTheResultCode() {
        device.login(11, "alice", "pw", false);
        assertEquals("empty info", "-2", request("SAVE", "kind1", "", null, null));
        assertEquals("empty kind", "-2", request("LOAD", "", null, null, null));
        assertEquals("bad target", "-2", request("DELETE", "kind1", null, null, "SOME"));
        assertEquals("ONE needs a kind", "-2", request("DELETE", null, null, null, "ONE"));
        device.uninstall(CLIENT);
        assertEquals("unknown package", "-2", request("LOAD", "kind1", null, null, null));
        // The client is reinstalled at once, so that the function-off request is refused for that
        // reason alone.
        device.install(CLIENT);
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("IS_FUNC_ENABLED", false).commit();
        assertEquals("function off", "-1", request("LOAD", "kind1", null, null, null));
    }

    /** The monthly check deletes the data of packages no longer installed. */
}
