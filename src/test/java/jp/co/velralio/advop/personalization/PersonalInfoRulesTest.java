/*
 * Sends save, load and delete requests to the HDD store for two users, a guest and an
 * administrator. Info saved with no owner belongs to the logged-in user, while an explicit owner
 * is shared across users. Each delete target is checked: ONE, KIND_ALL, PACKAGE_ALL and ALL, each
 * removing a narrower or wider set of rows.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The HDD store's rules: owners and kinds kept apart, a save replacing an earlier one, and each delete target. */
public class PersonalInfoRulesTest extends DeviceTest {

    @Test
    public void ownersAndKindsAreKeptApartAndEachDeleteTargetWorks() {
        device.login(11, "alice", "pw", false);
        request("SAVE", "kind1", "alice1", null, null);
        request("SAVE", "kind1", "alice1b", null, null);
        request("SAVE", "kind2", "alice2", null, null);
        request("SAVE", "kind1", "owned1", "owner", null);
        request("SAVE", "kind2", "owned2", "owner", null);
        assertEquals("a save replaces the earlier one", "0 0 alice1b", request("LOAD", "kind1", null, null, null));
        assertEquals("0 0 alice2", request("LOAD", "kind2", null, null, null));
        assertEquals("0 0 owned1", request("LOAD", "kind1", null, "owner", null));

        device.guest();
        device.login(12, "bob", "pw2", false);
        assertEquals("another user sees nothing", "0 -1", request("LOAD", "kind1", null, null, null));
        // The explicit owner is not tied to the login, so the second user reads the first user's
        // owned row.
        assertEquals("0 0 owned1", request("LOAD", "kind1", null, "owner", null));

        assertEquals("0 0", request("DELETE", "kind1", null, "owner", "ONE"));
        assertEquals("0 -1", request("LOAD", "kind1", null, "owner", null));
        assertEquals("0 0 owned2", request("LOAD", "kind2", null, "owner", null));

        device.guest();
        assertEquals("a guest has no owner", "0 -5", request("LOAD", "kind2", null, null, null));
        // ALL from a guest gets -2, while the administrator's ALL further down succeeds.
        assertEquals("only a machine administrator deletes all", "0 -2", request("DELETE", null, null, null, "ALL"));
        assertEquals("KIND_ALL: every owner's kind2", "0 0", request("DELETE", "kind2", null, null, "KIND_ALL"));
        assertEquals("0 -1", request("LOAD", "kind2", null, "owner", null));
        // KIND_ALL removed only kind2, so the first user's kind1 survives until PACKAGE_ALL.
        device.login(11, "alice", "pw", false);
        assertEquals("0 -1", request("LOAD", "kind2", null, null, null));
        assertEquals("0 0 alice1b", request("LOAD", "kind1", null, null, null));
        assertEquals("0 0", request("DELETE", null, null, null, "PACKAGE_ALL"));
        assertEquals("0 -1", request("LOAD", "kind1", null, null, null));

        request("SAVE", "kind3", "alice3", null, null);
        device.guest();
        // Unlike the other logins, this one passes true as the last argument.
        device.login(1, "admin", "adminpw", true);
        assertEquals("0 0", request("DELETE", null, null, null, "ALL"));
        device.guest();
        device.login(11, "alice", "pw", false);
        // The administrator's ALL also removed the first user's kind3.
        assertEquals("0 -1", request("LOAD", "kind3", null, null, null));
    }
}
