/*
 * Base class of the device tests. Before each test it clears the app's HDD folder, data folder and
 * ACL database folder, builds a Device, installs the client package and lets it start; after each
 * test it shuts the device down. The helpers wait through device.run and runUntil, which drive the
 * device. request() sends a personal info intent and waits for its result broadcast;
 * openSettings(), change() and tap() work the settings screen the way its dialogs and buttons
 * would.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;
import stubs.device.Device;
import stubs.device.PipeShadow;

/** A fresh device with the app started on it, and a client app installed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PipeShadow.class)
public abstract class DeviceTest {
    /**
     * Package of the app under test, also the prefix of its intents and provider authorities.
     */
    protected static final String PKG = "jp.co.velralio.advop.personalization";
    /**
     * Package installed as the client; requests are sent on its behalf and their results addressed
     * to it.
     */
    protected static final String CLIENT = "com.example.client";
    /**
     * The app's folder on the HDD; tests write and read backup and restore files here directly.
     */
    protected static final String HDD = "/mnt/hdd/" + PKG;

    protected Device device;

    @Before
    public void startDevice() throws IOException {
        // Each test starts from empty folders, so no file or database left by an earlier test is
        // seen.
        FileUtils.deleteDirectory(new File(HDD));
        FileUtils.deleteDirectory(new File("/data/data/" + PKG));
        FileUtils.deleteDirectory(Device.aclDatabaseFolder(RuntimeEnvironment.getApplication()));
        // Built through createDevice so a subclass can supply another Device.
        device = createDevice();
        device.install(CLIENT);
        // Gives start-up time to finish, such as the answers CertificationTest expects ready.
        device.run(2500);
    }

    protected Device createDevice() {
        return new Device();
    }

    @After
    public void stopDevice() {
        device.shutdown();
    }

    /** Runs the device until the app broadcasts action after the first skip ones; that broadcast. */
    protected Intent awaitBroadcast(String action, int skip) {
        // One-element holder so the lambda can hand back the broadcast it found.
        Intent[] found = new Intent[1];
        assertTrue("no " + action, device.runUntil(() -> {
            List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
            int seen = 0;
            // Walks an array copy rather than the live list.
            for (Intent intent : sent.toArray(new Intent[0])) {
                // seen counts matching broadcasts from zero and the one at index skip is returned;
                // skip 0 gives the first, and request() passes the count taken before its ask to
                // get the first sent after it.
                if (action.equals(intent.getAction()) && seen++ == skip) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 15000));
        return found[0];
    }

    /** The running threads of that name. */
    protected static long threads(String name) {
        // Counts live threads whose name equals name exactly.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && name.equals(t.getName())).count();
    }

    /**
     * Counts every broadcast of action sent by the app so far.
     */
    protected int countBroadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(device.app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** "code", or "code RESULT" and INFO where there is one. */
    protected String request(String verb, String kind, String info, String owner, String target) {
        Intent intent = new Intent(PKG + "." + verb + "_PERSONAL_INFO");
        intent.setPackage(PKG);
        intent.putExtra("REQUESTING_PACKAGE", CLIENT);
        intent.putExtra("INFO_KIND", kind);
        intent.putExtra("INFO", info);
        intent.putExtra("INFO_OWNER", owner);
        intent.putExtra("DELETE_TARGET", target);
        String resultAction = PKG + ".RES_" + verb + "_PERSONAL_INFO";
        // Counted before the ask so an earlier request's result isn't taken for this one.
        int before = countBroadcasts(resultAction);
        Device.Answer answer = device.ask(intent);
        if (answer.code != 0) {
            return String.valueOf(answer.code);
        }
        Intent result = awaitBroadcast(resultAction, before);
        assertEquals(CLIENT, result.getPackage());
        String loaded = result.getStringExtra("INFO");
        return "0 " + result.getIntExtra("RESULT", 99) + (loaded == null ? "" : " " + loaded);
    }

    /** The settings screen, opened as the launcher opens it. */
    protected ServiceSettingActivity openSettings() {
        // setup() takes the activity through create, start and resume; the short run lets the work
        // it starts settle.
        ServiceSettingActivity activity = Robolectric.buildActivity(ServiceSettingActivity.class).setup().get();
        device.run(200);
        return activity;
    }

    /** Changes an item of the settings screen as its dialog does: the new value is kept if accepted. */
    @SuppressWarnings("deprecation")
    protected void change(PreferenceActivity activity, String key, Object value) {
        // A listener refusing the value leaves the preference unchanged, as a dialog would; with
        // no listener the value is set. The value must be a Boolean for checkboxes and a String
        // otherwise, or the cast fails.
        Preference pref = activity.findPreference(key);
        Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(pref, value)) {
            if (pref instanceof CheckBoxPreference) {
                ((CheckBoxPreference) pref).setChecked((Boolean) value);
            } else if (pref instanceof ListPreference) {
                ((ListPreference) pref).setValue((String) value);
            } else {
                ((EditTextPreference) pref).setText((String) value);
            }
        }
        device.run(200);
    }

    /** Taps a button of the settings screen; the title and message of the alert that answers. */
    protected String tap(Activity activity, int button) {
        // Remembers the current alert so the wait ends only on a new one; progress dialogs shown
        // meanwhile are passed over.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(button).performClick();
        assertTrue(device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // For example "Failed: Authentication failed.".
        return alert.getTitle() + ": " + alert.getMessage();
    }
}
