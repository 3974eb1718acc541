/*
 * Saves rows for the client and for a package that is then uninstalled, and starts the package
 * check with a wake-up power mode result. The uninstalled package's row must go and the month of
 * the check must be stored. A second uninstalled package keeps its row through a date change in
 * the same month, so the check runs at most once a month.
 */
package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;

/** The monthly check deletes the data of packages that are no longer installed. */
public class PackageCheckTest extends DeviceTest {

    @Test
    public void packageCheckDeletesDataOfUninstalledPackagesOncePerMonth() {
        device.install("com.example.other");
        request("SAVE", "kind1", "client", "owner", null);
        save("com.example.other", "other");
        device.uninstall("com.example.other");

        // A power mode 0 result with RESULT true starts the check, and 4000 ms of device time lets
        // it finish.
        Intent check = new Intent("jp.co.velralio.advop.monitorservice.POWER_MODE_RESULT");
        check.putExtra("RESULT", true);
        check.putExtra("POWER_MODE", 0);
        device.send(check);
        device.run(4000);
        // The one row left is the client's.
        assertEquals(1, rowCount());
        Calendar now = Calendar.getInstance();
        // The stored month is compared with Calendar.MONTH, so it counts from 0 for January.
        assertEquals(now.get(Calendar.MONTH), PreferenceManager.getDefaultSharedPreferences(device.app)
                .getInt("LAST_CHECKED_MONTH", -1));

        device.install("com.example.third");
        save("com.example.third", "third");
        device.uninstall("com.example.third");
        device.send(new Intent("android.intent.action.DATE_CHANGED"));
        device.run(4000);
        assertEquals("checked already this month", 2, rowCount());
    }

    /**
     * Saves as another package by naming it in REQUESTING_PACKAGE, then waits until there is one
     * more result broadcast than were counted before the ask.
     */
    private void save(String pkg, String info) {
        Intent intent = new Intent(PKG + ".SAVE_PERSONAL_INFO");
        intent.setPackage(PKG);
        intent.putExtra("REQUESTING_PACKAGE", pkg);
        intent.putExtra("INFO_KIND", "kind1");
        intent.putExtra("INFO", info);
        intent.putExtra("INFO_OWNER", "owner");
        int before = countBroadcasts(PKG + ".RES_SAVE_PERSONAL_INFO");
        device.ask(intent);
        awaitBroadcast(PKG + ".RES_SAVE_PERSONAL_INFO", before);
    }

    /**
     * Opens the HDD database read-only and closes it even when the count throws.
     */
    private long rowCount() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(HDD + "/sqlite.db", null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "personalized_info");
        } finally {
            db.close();
        }
    }
}
