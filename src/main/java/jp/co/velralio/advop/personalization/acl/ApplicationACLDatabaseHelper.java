/*
 * Opens the SQLite file acl_info.db in a fixed device directory, creating it on first use, with
 * two tables. One maps each component name to an auto-numbered application ID; the other holds a
 * 0-or-1 ACL flag for each pair of entry ID and application ID. Table and column names come from
 * the contract class. Each writable connection turns on foreign key enforcement when it opens, so
 * deleting an application row also deletes its ACL rows.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.velralio.advop.personalization.acl.ApplicationACLContract.AclInfoColumns;
import jp.co.velralio.advop.personalization.acl.ApplicationACLContract.AplInfoColumns;
import jp.co.velralio.advop.personalization.acl.ApplicationACLContract.Tables;

/**
 * application acl information database helper.
 */
public class ApplicationACLDatabaseHelper extends SQLiteOpenHelper {
    /**
     * While false, the fixed path below is used; if set to true, the empty debug prefix leaves
     * just the file name, which SQLiteOpenHelper places in the app's own database directory.
     */
    private static final boolean DEBUG = false;
    private static final String ACL_DB_PATH_DEBUG = "";

    private static final String ACL_DB_PATH = "/data/ricoh/personalization/";
    private static final String ACL_DB_NAME = "acl_info.db";

    /**
     * Schema version 1; onUpgrade does nothing, so raising this number would open an existing file
     * without changing its tables.
     */
    private static final int ACL_DB_VERSION = 1;

    /**
     * Constructor
     *
     * @param context
     *            context object
     */
    public ApplicationACLDatabaseHelper(Context context) {
        // The application context is passed so that the helper keeps no reference to a
        // shorter-lived Activity or Service context.
        super(context.getApplicationContext(), (DEBUG ? ACL_DB_PATH_DEBUG : ACL_DB_PATH) + ACL_DB_NAME, null,
                ACL_DB_VERSION);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
     * sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The ACL table is created first even though its foreign key names the application table;
        // SQLite accepts a reference to a table that does not exist yet and resolves it only when
        // rows are written.
        createAclTable(db);
        createApplicationTable(db);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVerssion, int newVersion) {
        // do nothing
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Creating AclInfo table
     *
     * @param db
     *            SQLiteDatabase object
     * @return boolean value if OK,true. if NG,false
     */
    public boolean createAclTable(SQLiteDatabase db) {
        // Builds CREATE TABLE tbl_aclInfo(entryId INTEGER NOT NULL, aplId INTEGER NOT NULL,
        // aclInfo INTEGER NOT NULL DEFAULT 0 CHECK(aclInfo == 0 OR aclInfo == 1), PRIMARY
        // KEY(entryId, aplId) FOREIGN KEY(aplId) REFERENCES tbl_aplInfo(aplId) ON DELETE CASCADE);
        // the composite key allows one row per entry and application pair.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE ")
            .append("TABLE ").append(Tables.ACL_INFO.getTableName()).append("(")
            .append(AclInfoColumns.ENTRY_ID)
            .append(" INTEGER NOT NULL,")
            .append(AclInfoColumns.APL_ID)
            .append(" INTEGER NOT NULL,")
            .append(AclInfoColumns.ACL_INFO)
            .append(" INTEGER NOT NULL")
            .append(" DEFAULT ").append(AclInfoColumns.DEFAULT_ACL_INFO)
            .append(" CHECK(").append(AclInfoColumns.ACL_INFO)
            .append(" == 0").append(" OR ")
            .append(AclInfoColumns.ACL_INFO)
            .append(" == 1").append("), ")
            .append(" PRIMARY KEY(").append(AclInfoColumns.ENTRY_ID)
            .append(", ").append(AclInfoColumns.APL_ID).append(")")
            .append(" FOREIGN KEY(").append(AclInfoColumns.APL_ID)
            .append(") REFERENCES ").append(Tables.APL_INFO.getTableName())
            .append("(").append(AclInfoColumns.APL_ID).append(") ")
            .append(" ON DELETE CASCADE").append(")");
        String query = new String(sql);
        db.execSQL(query);

        // execSQL throws an SQLException when the statement fails, so control reaches this return
        // only after the table was created.
        return true;
    }

    /**
     * Creating AplInfo table
     *
     * @param db
     *            SQLiteDatabase object
     * @return boolean value if OK,true. if NG,false
     */
    public boolean createApplicationTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // AUTOINCREMENT keeps application IDs from being reused after deletes, and UNIQUE rejects
        // a second row with the same component name.
        sql.append("CREATE ")
            .append("TABLE ").append(Tables.APL_INFO.getTableName()).append("(")
            .append(AplInfoColumns.APL_ID)
            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
            .append(AplInfoColumns.COMPONENT_NAME)
            .append(" TEXT NOT NULL UNIQUE")
            .append(")");
        String query = new String(sql);
        db.execSQL(query);

        return true;
    }
}
