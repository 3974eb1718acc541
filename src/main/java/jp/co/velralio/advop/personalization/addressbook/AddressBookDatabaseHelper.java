/*
 * Opens the address-book database through the SQLCipher open helper and provides static methods
 * that create or rebuild its four tables: entries, tags, groups and generation. Each create method
 * builds a CREATE TABLE statement and then, inside one transaction, takes one of two paths. If no
 * table or view of that name exists, it creates the table fresh. Otherwise it renames the old
 * table aside, creates the new layout, copies the columns both layouts share and drops the old
 * table. Entries, tags and groups then get a unique index. Table names come from Tables.getName,
 * and isExistTable, getColumns and join serve the rebuild path; the open-helper callbacks
 * themselves build nothing.
 */
package jp.co.velralio.advop.personalization.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
* デバイスのデータベースを管理する AddressBookDatabaseHelper
*/
public class AddressBookDatabaseHelper extends SQLiteOpenHelper {

    /* TAG */
    private static final String TAG = "PS:ADD:HELP";

    /** バージョン管理用 DBバージョン */
    private static final int VER_DEV_20140703 = 1;

    /** データベースバージョン */
    private static final int DATABASE_VERSION = VER_DEV_20140703;

    /**
     * Holds the application context derived from the caller's context, so the helper keeps no
     * reference to a shorter-lived one.
     */
    private final Context mContext;

    /**
     * コンストラクタ
     *
     * @param context
     * @param fullPath
     */
    public AddressBookDatabaseHelper(Context context, String fullPath) {
        // The null argument is the cursor factory, so the library's default cursors are used.
        super(context.getApplicationContext(), fullPath, null,
                DATABASE_VERSION);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the version pair. With DATABASE_VERSION still 1, no upgrade step runs here;
        // column changes are applied instead by the rename-and-copy path of the create methods.
        Log.i(TAG, "onUpgrade old:" + oldVersion + " new:" + newVersion);

    }

    /**
     * Answers whether sqlite_master lists a table or view with exactly this name, by testing
     * COUNT(*) > 0. The name is bound as a parameter, not concatenated into the SQL. Any
     * exception, or a cursor with no first row, leaves the answer false, which sends the create
     * methods down the fresh-create branch.
     */
    public static boolean isExistTable(SQLiteDatabase db, String sqlTableName) {

        boolean ret = false;

        String sql =
                "SELECT COUNT(*) FROM sqlite_master WHERE type in ('table', 'view') AND name = ?;";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[] { sqlTableName });
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } catch (SQLException e) {
            Log.w(TAG, "isExistTable e:" + e);
        } catch (Exception e2) {
            Log.w(TAG, "isExistTable e2:" + e2);
        } finally {
            // Closed in finally so the cursor is released on the exception paths too.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;

    }

    /**
     * Logical table identifiers. The SQL table names come from getName, not from the bare constant
     * names.
     */
    public static enum Tables {
        ENTRIES,
        TAGS,
        GROUPS,
        GENERATION;

        public String getName() {
            // Prefixes the constant's name, which is what an enum's default toString returns:
            // ENTRIES gives "Tables_ENTRIES" and GENERATION gives "Tables_GENERATION". Renaming a
            // constant therefore renames its table, and rows stored under the old name would no
            // longer be reached.
            return "Tables_" + this;
        }
    };

    /**
     * エントリか送信者のデータを格納するテーブルを作成します。
     *
     * @param db
     */
    public static boolean createEntriesTable(SQLiteDatabase db) {
        String targetName = Tables.ENTRIES.getName(); // テーブル名
        StringBuilder sql = new StringBuilder();

        // Every column except _id and selectLine has a DEFAULT. When rows are copied from an older
        // table, columns that table lacked are filled with 0, '' or 'false'.
        sql.append("CREATE TABLE " + targetName + " (" + "_id"
                + " integer primary key autoincrement" + "," + "entryKind"
                + " TEXT DEFAULT \'\'" + "," + "entryId" + " INTEGER DEFAULT 0"
                + "," + "name" + " TEXT DEFAULT \'\'" + "," + "tagCommon"
                + " INTEGER DEFAULT 0" + "," + "tagSet1" + " INTEGER DEFAULT 0"
                + "," + "tagSet2" + " INTEGER DEFAULT 0" + "," + "tagSet3"
                + " INTEGER DEFAULT 0" + "," + "tagCommonIndex"
                + " INTEGER DEFAULT 0" + "," + "tagSet1Index"
                + " INTEGER DEFAULT 0" + "," + "tagSet2Index"
                + " INTEGER DEFAULT 0" + "," + "tagSet3Index"
                + " INTEGER DEFAULT 0" + "," + "generationInfo"
                + " TEXT DEFAULT \'\'" + "," + "allChangeInfo"
                + " TEXT DEFAULT \'\'" + "," + "certificateData_encryption"
                + " TEXT DEFAULT \'\'" + "," + "displayPriority"
                + " INTEGER DEFAULT 0" + "," + "entryKind_address"
                + " INTEGER DEFAULT 0" + "," + "entryKind_group"
                + " INTEGER DEFAULT 0" + "," + "entryKind_sender"
                + " INTEGER DEFAULT 0" + "," + "userCodeData_loginUserName"
                + " TEXT DEFAULT \'\'" + "," + "faxData_faxNumber"
                + " TEXT DEFAULT \'\'" + "," + "faxData_internationalTxMode"
                + " TEXT DEFAULT \'false\'" + "," + "faxData_pwd"
                + " TEXT DEFAULT \'\'" + "," + "faxData_sepCode"
                + " TEXT DEFAULT \'\'" + "," + "faxData_sid"
                + " TEXT DEFAULT \'\'" + "," + "faxData_subAddress"
                + " TEXT DEFAULT \'\'" + "," + "faxData_subCode"
                + " TEXT DEFAULT \'\'" + "," + "faxData_uui"
                + " TEXT DEFAULT \'\'" + "," + "folderAuthData_folderSelect"
                + " TEXT DEFAULT \'\'" + "," + "folderAuthData_loginUserName"
                + " TEXT DEFAULT \'\'" + "," + "folderAuthData_loginPassword"
                + " TEXT DEFAULT \'\'" + "," + "folderData_connectionType"
                + " TEXT DEFAULT \'\'" + "," + "folderData_japaneseCharCode"
                + " TEXT DEFAULT \'\'" + "," + "folderData_path"
                + " TEXT DEFAULT \'\'" + "," + "folderData_portNumber"
                + " INTEGER DEFAULT 0" + "," + "folderData_protocolType"
                + " TEXT DEFAULT \'\'" + "," + "folderData_serverName"
                + " TEXT DEFAULT \'\'" + "," + "keyDisplay"
                + " TEXT DEFAULT \'\'" + "," + "lockOut" + " TEXT DEFAULT \'\'"
                + "," + "mailData_mailAddress" + " TEXT DEFAULT \'\'" + ","
                + "mailData_sendViaSmtp" + " TEXT DEFAULT \'\'" + ","
                + "mailData_usage" + " TEXT DEFAULT \'\'" + ","
                + "mailData_usage_ifax" + " INTEGER DEFAULT 0" + ","
                + "mailData_usage_mail" + " INTEGER DEFAULT 0" + ","
                + "phoneticName" + " TEXT DEFAULT \'\'" + ","
                + "protectionData_protectionCode" + " TEXT DEFAULT \'\'" + ","
                + "protectionData_protectionObjectData_folderDestination"
                + " TEXT DEFAULT \'false\'" + ","
                + "protectionData_protectionObjectData_sender"
                + " TEXT DEFAULT \'false\'" + "," + "registrationNumber"
                + " INTEGER DEFAULT 0" + "," + "selectLine" + " TEXT");

        sql.append(");");

        db.beginTransaction();
        // isExistTable catches its own exceptions. That matters here because this call comes after
        // beginTransaction but before the try whose finally ends the transaction.
        boolean recreateFlg = isExistTable(db, targetName);
        try {
            if (recreateFlg) {
                // table exist;backup
                String tableBack = "temp_" + targetName;
                db.execSQL("ALTER TABLE " + targetName + " RENAME TO "
                        + tableBack);
                // Read from the backup name after the rename. getColumns yields the column names
                // even when the table has no rows.
                List<String> beforeList = getColumns(db, tableBack);

                db.execSQL(sql.toString());
                List<String> afterList = getColumns(db, targetName);

                // retainAll keeps the old list's order but only the names the new layout also has.
                // Example: old columns _id, entryId, name, oldCol give "_id,entryId,name", so the
                // copy runs INSERT INTO Tables_ENTRIES (_id,entryId,name) SELECT _id,entryId,name
                // from temp_Tables_ENTRIES. oldCol's data is not carried over, and new columns
                // take their defaults. _id is in both layouts, so the list is never empty when
                // both reads succeed.
                beforeList.retainAll(afterList);
                String cols = join(beforeList, ",");

                db.execSQL(String.format(
                        "INSERT INTO %s (%s) SELECT %s from " + tableBack,
                        targetName, cols, cols));
                // Dropping the backup also drops the unique index that kept its name through the
                // rename. That frees the name for the CREATE INDEX below; in the opposite order
                // that statement would fail on a duplicate index name.
                db.execSQL("DROP TABLE " + tableBack);

            } else {
                // createTable
                db.execSQL(sql.toString());

            }
            // indexの作成
            db.execSQL("create unique index INDEX_ENTRYID_" + targetName
                    + " on " + targetName + "(entryId);");
            // Reached only if every statement succeeded. If any statement throws, including the
            // unique index over copied rows that repeat an entryId, endTransaction rolls
            // everything back, the rename included, and the exception propagates to the caller.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        // Returns true on every normal exit; a failure surfaces as an exception, never as false.
        return true;
    }

    /**
     * タグテーブルを作成します
     *
     * @param db
     */
    public static boolean createTagsTable(SQLiteDatabase db) {
        String targetName = Tables.TAGS.getName(); // テーブル名
        StringBuilder sql = new StringBuilder();
        // Follows the same create-or-rebuild sequence as createEntriesTable, with tagId as the
        // uniquely indexed column.
        sql.append("CREATE TABLE " + targetName + " (" + "_id"
                + " integer primary key autoincrement" + "," + "entryNum"
                + " INTEGER DEFAULT 0" + "," + "keyDisplay"
                + " TEXT DEFAULT \'\'" + "," + "tagId" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_1" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_2" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_3" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_4" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_5" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_6" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_7" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_8" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_9" + " TEXT DEFAULT \'\'"
                + "," + "tagsEntryList_tagPriority_10" + " TEXT DEFAULT \'\'");

        sql.append(");");

        db.beginTransaction();
        boolean recreateFlg = isExistTable(db, targetName);
        try {
            if (recreateFlg) {
                // table exist;backup
                String tableBack = "temp_" + targetName;
                db.execSQL("ALTER TABLE " + targetName + " RENAME TO "
                        + tableBack);
                List<String> beforeList = getColumns(db, tableBack);

                db.execSQL(sql.toString());
                List<String> afterList = getColumns(db, targetName);

                // As with entries, copied rows keep their _id values, and a tagId repeated among
                // them makes the index step throw and roll back the whole rebuild.
                beforeList.retainAll(afterList);
                String cols = join(beforeList, ",");

                db.execSQL(String.format(
                        "INSERT INTO %s (%s) SELECT %s from " + tableBack,
                        targetName, cols, cols));
                db.execSQL("DROP TABLE " + tableBack);

            } else {
                // createTable
                db.execSQL(sql.toString());

            }
            // indexの作成
            db.execSQL("create unique index INDEX_TAGID_" + targetName + " on "
                    + targetName + "(tagId);");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * generationを管理するテーブルを作成します。
     *
     * @param db
     */
    public static boolean createGenerationTable(SQLiteDatabase db) {
        String targetName = Tables.GENERATION.getName(); // テーブル名
        StringBuilder sql = new StringBuilder();
        // Holds only _id, generationInfo and allChangeInfo. This is the one table built without a
        // unique index, so its rebuild path ends with the DROP of the backup.
        sql.append("CREATE TABLE " + targetName + " (" + "_id"
                + " integer primary key autoincrement" + "," + "generationInfo"
                + " TEXT DEFAULT \'\'" + "," + "allChangeInfo"
                + " TEXT DEFAULT \'\'");

        sql.append(");");

        db.beginTransaction();
        boolean recreateFlg = isExistTable(db, targetName);
        try {
            if (recreateFlg) {
                // table exist;backup
                String tableBack = "temp_" + targetName;
                db.execSQL("ALTER TABLE " + targetName + " RENAME TO "
                        + tableBack);
                List<String> beforeList = getColumns(db, tableBack);

                db.execSQL(sql.toString());
                List<String> afterList = getColumns(db, targetName);

                beforeList.retainAll(afterList);
                String cols = join(beforeList, ",");

                db.execSQL(String.format(
                        "INSERT INTO %s (%s) SELECT %s from " + tableBack,
                        targetName, cols, cols));
                db.execSQL("DROP TABLE " + tableBack);

            } else {
                // createTable
                db.execSQL(sql.toString());

            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * グループテーブルを作成します。
     *
     * @param db
     */
    public static boolean createGroupsTable(SQLiteDatabase db) {
        String targetName = Tables.GROUPS.getName(); // テーブル名
        StringBuilder sql = new StringBuilder();
        // groupId is written after a space following the comma; SQL ignores that whitespace, so
        // the column is still named groupId and matches the index below.
        sql.append("CREATE TABLE " + targetName + " (" + "_id"
                + " integer primary key autoincrement," + " groupId"
                + " TEXT DEFAULT \'\'" + "," + "entryNumAll"
                + " INTEGER DEFAULT 0" + "," + "entryNumExpandedAll"
                + " INTEGER DEFAULT 0" + "," + "entryListAll" + " TEXT DEFAULT \'\'"
                + "," + "entryListExpandedAll" + " TEXT DEFAULT \'\'" + ","
                + "entryNum" + " INTEGER DEFAULT 0" + "," + "entryListExpanded"
                + " TEXT DEFAULT \'\'" + "," + "entryNumAcl"
                + " INTEGER DEFAULT 0" + "," + "entryList"
                + " TEXT DEFAULT \'\'" + "," + "entryNumExpanded"
                + " INTEGER DEFAULT 0" + "," + "generationInfo"
                + " TEXT DEFAULT \'\'" + "," + "allChangeInfo"
                + " TEXT DEFAULT \'\'");

        sql.append(");");

        db.beginTransaction();

        boolean recreateFlg = isExistTable(db, targetName);
        try {
            if (recreateFlg) {
                // table exist;backup
                String tableBack = "temp_" + targetName;
                db.execSQL("ALTER TABLE " + targetName + " RENAME TO "
                        + tableBack);
                List<String> beforeList = getColumns(db, tableBack);

                db.execSQL(sql.toString());
                List<String> afterList = getColumns(db, targetName);

                beforeList.retainAll(afterList);
                String cols = join(beforeList, ",");

                db.execSQL(String.format(
                        "INSERT INTO %s (%s) SELECT %s from " + tableBack,
                        targetName, cols, cols));
                db.execSQL("DROP TABLE " + tableBack);

            } else {
                // createTable
                db.execSQL(sql.toString());

            }
            // indexの作成
            db.execSQL("create unique index INDEX_GROUPID_" + targetName + " on "
                    + targetName + "(groupId);");
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * 対象カラムの取得用
     *
     * @param db
     * @param tableName
     * @return
     */
    private static List<String> getColumns(SQLiteDatabase db, String tableName) {
        // Starts empty, and the caller gets this empty list if the query throws; the exception is
        // only printed.
        List<String> listColumnNames = new ArrayList<String>();
        Cursor c = null;
        try {
            // LIMIT 1 keeps the read small. The column names come from the cursor's result
            // description, so they are returned even for an empty table. The table name is
            // concatenated into the SQL, so it must be a plain identifier such as the Tables_ and
            // temp_ names used above.
            c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
            // The names are copied into a new ArrayList because the list from Arrays.asList is
            // fixed-size. The caller's retainAll removes elements, which would throw
            // UnsupportedOperationException on that list.
            if (c != null)
                listColumnNames = new ArrayList<String>(Arrays.asList(c
                        .getColumnNames()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return listColumnNames;
    }

    /**
     * Puts the delimiter only between items: ["_id","name"] with "," gives "_id,name", a single
     * item comes back unchanged, and an empty list gives the empty string.
     */
    private static String join(List<String> items, String delimiter) {
        StringBuilder sb = new StringBuilder();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                sb.append(delimiter);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
    * 保存先の定義
    *
    */
    interface HddDb {
        String ALIAS = "hdd";

        String DATABASE_NAME = "authCache.db";

        String DATABASE_PATH = "/data/data/jp.co.velralio.advop.personalization/";

        /**
         * Built by plain concatenation, which relies on DATABASE_PATH ending with a slash.
         */
        String DATABASE_FULLPATH = DATABASE_PATH + DATABASE_NAME;
    }
}
