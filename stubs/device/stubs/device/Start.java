/*
 * The start (stubs/, see README): runs the app on Robolectric as Android would run it on the
 * device, with the stand-ins of stubs/ up. The manifest's application is created, its service
 * started and its providers created; then the settings screen opens and its items are printed.
 * It does the host's part only and checks nothing.
 */
package stubs.device;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.personalization.activity.ServiceSettingActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's runner is the host; this is its one run. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = PipeShadow.class)
    public static class Host {
        @Test
        public void start() {
            Device device = new Device();
            device.run(3000);
            PreferenceActivity activity = Robolectric.buildActivity(ServiceSettingActivity.class).setup().get();
            device.run(500);
            System.out.println(activity.getTitle());
            for (String line : screen(activity)) {
                System.out.println(line);
            }
            device.shutdown();
        }
    }

    /** The settings screen's items: title, value, shown or hidden; and its buttons. */
    public static List<String> screen(PreferenceActivity activity) {
        List<String> lines = new ArrayList<>();
        for (Field field : activity.getClass().getDeclaredFields()) {
            Object item;
            try {
                field.setAccessible(true);
                item = field.get(activity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (item instanceof Preference) {
                Preference pref = (Preference) item;
                boolean shown = activity.getPreferenceScreen().findPreference(pref.getKey()) != null;
                Object value = (pref instanceof CheckBoxPreference)
                        ? (((CheckBoxPreference) pref).isChecked() ? "on" : "off") : pref.getSummary();
                lines.add("  " + pref.getTitle() + ": " + value + (shown ? "" : " [hidden]")
                        + (pref.isEnabled() ? "" : " [disabled]"));
            } else if (item instanceof ViewGroup) {
                ViewGroup buttons = (ViewGroup) item;
                for (int i = 0; i < buttons.getChildCount(); i++) {
                    if (buttons.getChildAt(i) instanceof Button) {
                        lines.add("  [" + ((Button) buttons.getChildAt(i)).getText() + "]"
                                + (buttons.getVisibility() == View.VISIBLE ? "" : " [hidden]"));
                    }
                }
            }
        }
        return lines;
    }
}
