/*
 * Keeps a SQLite store of per-entry access flags for application components: one table lists
 * components and gives each an aplId, and the other holds one aclInfo value per (entryId, aplId)
 * pair. A single shared instance from getInstance serves all callers, and each method that opens a
 * transaction is synchronized on it, so a thrown error rolls back everything that call wrote.
 * SQLite constraint and general errors reach callers as IllegalArgumentException, and disk I/O
 * errors as IllegalStateException("IO_ERROR"). ACL writes first resolve component names to aplIds
 * through parseContentValuesData. Registering an application adds a row for every known entryId,
 * and eraseUnexistedEntryData prunes entries the caller no longer lists.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationACLManager {
    private static final String TAG = "PS:ACL:MAN";
    /**
     * Created lazily by getHelper and reused. The database handle below is fetched again from it
     * at the start of every operation and kept in the field so the finally blocks can end that
     * call's transaction.
     */
    private volatile ApplicationACLDatabaseHelper mDbHelper;
    private volatile SQLiteDatabase mDb;
    private Context mContext;
    /**
     * Largest number of entry ids put in one delete by eraseUnexistedEntryData, each bound as its
     * own ? argument.
     */
    private static final int SQLITE_MAX_EXPR_DEPTH = 999;
    /**
     * Entry id that receives the ACL rows of a newly registered application when the ACL table has
     * no entries yet; eraseUnexistedEntryData never removes it.
     */
    private static final long DEFAULT_USER_ENTRY_ID = -2;
    private HashSet<Long> mEntryIdSet = new HashSet<Long>();
    private static ApplicationACLManager mInstance;
    /**
     * Read by the map-based insert before each entry and written only by setCancel, which means
     * nothing shown here resets it to false after a cancel. It is guarded by mIsCancelLock rather
     * than by this, so setCancel can run while a synchronized insert holds the manager's monitor.
     */
    private boolean mIsCancel = false;
    private final Object mIsCancelLock = new Object();

    private ApplicationACLManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null if the first call passes a null context. Once the instance exists, later
     * contexts are ignored, and the application context taken from the first call is the one kept.
     */
    public static synchronized ApplicationACLManager getInstance(Context context) {
        if (mInstance == null && context != null) {
            mInstance = new ApplicationACLManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Writes the full ACL of one entry. values maps component names to aclInfo;
     * parseContentValuesData turns it into one row for each matching aplId, plus an aclInfo 0 row
     * for each registered component that is not named, and every row is inserted. Returns the
     * number of rows inserted. An unknown component name throws IllegalArgumentException before
     * anything is written, and any SQLite failure rolls back the whole call.
     */
    public synchronized int insertUserACLInfo(long entryId, ContentValues values) {
        long startTime = System.currentTimeMillis();
        int count = 0;
        mEntryIdSet.add(entryId);
        if (values == null) {
            throw new IllegalArgumentException("'values' needs to be some data.");
        }
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();
            // Passing true asks for the zero-valued rows of unnamed components as well, so after
            // this call the entry has a row for every APL_INFO row.
            List<ContentValues> insertList = parseContentValuesData(mDb, entryId, values, true);
            if (!insertList.isEmpty()) {
                ContentValues insert = null;
                StringBuilder insertAclSb = new StringBuilder();
                String[] insertAplBindArgs = new String[3];
                insertAclSb.append("INSERT INTO ").append(ApplicationACLContract.Tables.ACL_INFO.getTableName()).append(
                        " SELECT ?, ?, ?");
                String insertAclSql = new String(insertAclSb);
                // a statement a row: one statement for all rows passes SQLite's limits on bind
                // variables and compound selects when many applications are registered
                for (int i = 0; i < insertList.size(); i++) {
                    insert = insertList.get(i);
                    insertAplBindArgs[0] = String.valueOf(insert
                            .getAsLong("entryId"));
                    insertAplBindArgs[1] = String.valueOf(insert
                            .getAsLong("aplId"));
                    insertAplBindArgs[2] = String.valueOf(insert
                            .getAsInteger("aclInfo"));
                    mDb.execSQL(insertAclSql, insertAplBindArgs);
                }
                count = insertList.size();
            }
            // Reached only when every row went in. Without this call, the endTransaction in the
            // finally block rolls the transaction back.
            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                // inTransaction is false when the failure came before beginTransaction, for
                // example in getWritableDatabase, so endTransaction is skipped in that case.
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "insertUserACLInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Batch form of the insert above. Keys are entryIds written as decimal strings and values are
     * their component maps, with all entries sharing one transaction. A key that does not parse as
     * a long throws NumberFormatException, which is not converted but still rolls everything back
     * through the finally block. Returns the rows inserted across all entries.
     */
    public synchronized int insertUserACLInfo(HashMap<String,ContentValues> map) {
        long startTime = System.currentTimeMillis();
        int count = 0;
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();
            for (Map.Entry<String,ContentValues> data : map.entrySet()) {
                // Checked once before each entry, so an entry's rows are never split. On cancel,
                // the rows of entries already handled are committed and their count returned, and
                // the remaining entries are skipped.
                synchronized (mIsCancelLock) {
                    if (mIsCancel) {
                        Log.i(TAG, "insertUserACLInfo cancel");
                        mDb.setTransactionSuccessful();
                        return count;
                    }
                }
                long entryId = Long.parseLong(data.getKey());
                ContentValues values = data.getValue();
                if (values == null) {
                    throw new IllegalArgumentException("'values' needs to be some data.");
                }
                Log.i(TAG, "insertAclInfo entryId:" + entryId);
                mEntryIdSet.add(entryId);
                List<ContentValues> insertList = parseContentValuesData(mDb, entryId, values, true);
                if (!insertList.isEmpty()) {
                    ContentValues insert = null;
                    StringBuilder insertAclSb = new StringBuilder();
                    String[] insertAplBindArgs = new String[3];
                    insertAclSb.append("INSERT INTO ").append(ApplicationACLContract.Tables.ACL_INFO.getTableName()).append(
                            " SELECT ?, ?, ?");
                    String insertAclSql = new String(insertAclSb);
                    // a statement a row: one statement for all rows passes SQLite's limits on bind
                    // variables and compound selects when many applications are registered
                    for (int i = 0; i < insertList.size(); i++) {
                        insert = insertList.get(i);
                        insertAplBindArgs[0] = String.valueOf(insert
                                .getAsLong("entryId"));
                        insertAplBindArgs[1] = String.valueOf(insert
                                .getAsLong("aplId"));
                        insertAplBindArgs[2] = String.valueOf(insert
                                .getAsInteger("aclInfo"));
                        mDb.execSQL(insertAclSql, insertAplBindArgs);
                    }
                    count += insertList.size();
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "insertUserACLInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Called from other threads to stop a running map-based insert at its next entry. The flag
     * stays set for later calls until setCancel(false) is called.
     */
    public void setCancel(boolean isCancel) {
        Log.i(TAG,"setCancel:"+isCancel);
        synchronized (mIsCancelLock) {
            mIsCancel = isCancel;
        }
    }

    /**
     * Changes aclInfo on existing rows of one entry. Only the components named in values are
     * touched, since isInsert is false. Each resulting row must match an existing (entryId, aplId)
     * row; when an update affects 0 rows, it is thrown as a constraint error and becomes
     * IllegalArgumentException, rolling back the updates this call already made.
     */
    public synchronized int updateUserACLInfo(long entryId, ContentValues values) {
        long startTime = System.currentTimeMillis();
        int count = 0;
        if (values == null) {
            throw new IllegalArgumentException("'values' needs to be some data.");
        }
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();
            List<ContentValues> updateList = parseContentValuesData(mDb, entryId, values, false);
            if (!updateList.isEmpty()) {
                StringBuilder whereClauseSb = new StringBuilder();
                whereClauseSb.append("entryId").append(" = ? AND ").append(
                        "aplId").append(" = ?");
                String whereClause = new String(whereClauseSb);
                String[] whereArgs = null;
                int rtn = 0;
                for (ContentValues updateValue : updateList) {
                    whereArgs = new String[] {
                            String.valueOf(updateValue.getAsLong("entryId")),
                            String.valueOf(updateValue.getAsLong("aplId")) };
                    // entryId and aplId were copied into whereArgs just above. Removing them
                    // leaves only aclInfo in the SET clause, so the key columns themselves are
                    // never rewritten.
                    updateValue.remove("entryId");
                    updateValue.remove("aplId");
                    rtn = mDb.update(ApplicationACLContract.Tables.ACL_INFO.getTableName(),
                            updateValue, whereClause, whereArgs);
                    if (rtn == -1) {
                        throw new SQLiteConstraintException("update failed.");
                    } else if (rtn == 0) {
                        throw new SQLiteConstraintException("Column data may be illegal.");
                    } else {
                        count += rtn;
                    }
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "updateUserACLInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Builds the row list that both write paths use. For each key of values, it looks up every
     * APL_INFO row with that componentName and emits {entryId, aplId, aclInfo}; a name with no row
     * throws IllegalArgumentException. With isInsert, it then adds aclInfo 0 rows for every
     * component not named. Example: values {A=1}, with APL_INFO holding A as aplId 5 and B as
     * aplId 6, gives (e,5,1) and (e,6,0).
     */
    private List<ContentValues> parseContentValuesData(SQLiteDatabase db, long entryId, ContentValues values,
            boolean isInsert) {
        List<ContentValues> insertList = new ArrayList<ContentValues>();
        List<String> componentList = new ArrayList<String>();
        Set<Map.Entry<String, Object>> valueList = values.valueSet();
        Iterator<Map.Entry<String, Object>> iterator = valueList.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> value = iterator.next();
            String componentName = value.getKey();
            // Each value must be an Integer. Another type throws ClassCastException, and null
            // throws NullPointerException on unboxing; either propagates and rolls back the
            // caller's transaction.
            int aclInfo = (Integer) value.getValue();
            componentList.add(componentName);

            {
                /**
                 * get APL_ID from database.
                 */
                StringBuilder queryAplListBuilder = new StringBuilder();
                queryAplListBuilder.append("SELECT * FROM ").append(ApplicationACLContract.Tables.APL_INFO.getTableName())
                    .append(" WHERE ").append("componentName").append(" = ?");
                String sql = new String(queryAplListBuilder);
                String[] selectionArgs = new String[1];
                selectionArgs[0] = componentName;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, selectionArgs);
                    // A component name can match several APL_INFO rows, and each gets its own row
                    // with the same aclInfo.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            long aplId = cursor.getLong(cursor
                                    .getColumnIndex("aplId"));
                            ContentValues insertData = new ContentValues();
                            insertData.put("entryId", entryId);
                            insertData.put("aplId", aplId);
                            insertData.put("aclInfo", aclInfo);
                            insertList.add(insertData);
                        }
                    } else {
                        throw new IllegalArgumentException("'" + componentName + "' is not found in db.");
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        if (isInsert) {
            /**
             * get APL_ID of the components not given in values; their acl is set to 0.
             */
            StringBuilder queryBuilder = new StringBuilder();
            // Names are written in as quoted literals instead of ? arguments, so this query
            // carries no bind arguments however many names are excluded.
            queryBuilder.append("SELECT ").append("aplId").append(" FROM ").append(
                    ApplicationACLContract.Tables.APL_INFO.getTableName()).append(" WHERE ").append(
                    "componentName").append(" NOT IN (");
            Iterator<String> componentIterator = componentList.iterator();
            while (componentIterator.hasNext()) {
                String component = componentIterator.next();
                // quotes inside the name are doubled to keep the SQL literal intact
                queryBuilder.append("'").append(component.replace("'", "''")).append("'");
                if (!componentList.get(componentList.size() - 1).equals(component)) {
                    queryBuilder.append(", ");
                }
            }
            queryBuilder.append(")");
            String sqlQuery = new String(queryBuilder);
            Cursor cursorQuery = null;
            try {
                cursorQuery = db.rawQuery(sqlQuery, new String[] {
                });
                if (cursorQuery.getCount() > 0) {
                    while (cursorQuery.moveToNext()) {
                        long aplId = cursorQuery.getLong(cursorQuery
                                .getColumnIndex("aplId"));
                        ContentValues queryData = new ContentValues();
                        queryData.put("entryId", entryId);
                        queryData.put("aplId", aplId);
                        queryData.put("aclInfo", 0);
                        insertList.add(queryData);
                    }
                }
            } finally {
                if (cursorQuery != null) {
                    cursorQuery.close();
                }
            }
        }
        return insertList;
    }

    /**
     * Deletes ACL rows matching the caller's clause and arguments, where a null clause deletes
     * every row. Returns the number of rows removed. eraseUnexistedEntryData calls this once per
     * chunk of ids.
     */
    public synchronized int deleteUserACLInfo(String whereClause, String[] whereArgs) {
        long startTime = System.currentTimeMillis();
        int count = 0;
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();
            count = mDb.delete(ApplicationACLContract.Tables.ACL_INFO.getTableName(), whereClause, whereArgs);
            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "deleteUserACLInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Reads ACL rows joined to their application rows, so componentName can be selected alongside
     * entryId and aclInfo. The inner join leaves out any ACL row whose aplId has no APL_INFO row.
     * The returned cursor is not closed here and belongs to the caller. selectionArgs bind only to
     * ? marks inside selection.
     */
    public synchronized Cursor queryUserACLInfo(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        long startTime = System.currentTimeMillis();
        try {
            if (projection == null) {
                projection = new String[] {"entryId", "componentName", "aclInfo"};
            }
            mDb = getHelper().getReadableDatabase();
            StringBuilder queryAclSb = new StringBuilder();
            queryAclSb.append("SELECT ");
            for (int i = 0; i < projection.length; i++) {
                // aplId exists in both joined tables, so every occurrence is qualified with the
                // ACL table name to keep the column unambiguous. Note that the caller's projection
                // array is rewritten in place.
                projection[i] = projection[i].replace("aplId",
                        ApplicationACLContract.Tables.ACL_INFO.getTableName() + "."
                                + "aplId");
                queryAclSb.append(projection[i]);
                if (i != (projection.length - 1)) {
                    queryAclSb.append(", ");
                }
            }
            // join the acl rows with their application rows on aplId
            queryAclSb.append(" FROM ").append(ApplicationACLContract.Tables.ACL_INFO.getTableName())
            .append(" INNER JOIN ").append(ApplicationACLContract.Tables.APL_INFO.getTableName())
            .append(" ON ").append(ApplicationACLContract.Tables.ACL_INFO.getTableName()).append(".").append(
                    "aplId").append(" = ").append(
                    ApplicationACLContract.Tables.APL_INFO.getTableName()).append(".").append(
                    "aplId");

            // The same qualifying of aplId is applied to selection and sortOrder; otherwise both
            // are appended exactly as given.
            if (!TextUtils.isEmpty(selection)) {
                String s = selection.replace("aplId",
                        ApplicationACLContract.Tables.ACL_INFO.getTableName() + "."
                                + "aplId");
                queryAclSb.append(" WHERE ").append(s);
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                String s = sortOrder.replace("aplId",
                        ApplicationACLContract.Tables.ACL_INFO.getTableName() + "."
                                + "aplId");
                queryAclSb.append(" ORDER BY ").append(s);
            }

            String queryAclSql = new String(queryAclSb);
            cursor = mDb.rawQuery(queryAclSql, selectionArgs);
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            Log.d(TAG, "queryUserACLInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return cursor;
    }

    /**
     * Registers components. values maps each componentName to its initial aclInfo, which must be 0
     * or 1. Each name is inserted into APL_INFO, and then one ACL row with that aclInfo is added
     * for every distinct entryId already present in the ACL table. Returns the number of ACL rows
     * added, not the number of applications.
     */
    public synchronized int insertApplicationInfo(ContentValues values) {
        long aplId = 0;
        long startTime = System.currentTimeMillis();
        int count = 0;
        Set<Map.Entry<String, Object>> valueSet = values.valueSet();

        Log.i(TAG, "insertApplication1 time["+(System.currentTimeMillis() - startTime)+"]");

        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();
            ArrayList<Long> entryIdList = new ArrayList<Long>();

            StringBuilder queryAclSb = new StringBuilder();
            // GROUP BY returns each entryId once, however many applications that entry has rows
            // for.
            queryAclSb.append("SELECT ").append("entryId").append(" FROM ")
                    .append(ApplicationACLContract.Tables.ACL_INFO.getTableName()).append(" GROUP BY ").append(
                            "entryId");
            String queryAclSql = new String(queryAclSb);

            Cursor queryAclCursor = null;
            try {
                queryAclCursor = mDb.rawQuery(queryAclSql, null);
                while (queryAclCursor.moveToNext()) {
                    entryIdList.add(queryAclCursor.getLong(queryAclCursor
                            .getColumnIndex("entryId")));
                }
            } finally {
                if (queryAclCursor != null) {
                    queryAclCursor.close();
                }
            }
            int entryListSize = entryIdList.size();
            // With no entries yet, the default entry -2 receives the rows instead, so the new
            // application still gets an ACL row.
            if (entryListSize == 0) {
                Log.i(TAG, "add default user");
                entryIdList.add(DEFAULT_USER_ENTRY_ID);
            }

            Log.d(TAG, "entryListSize[" + entryIdList.size() + "]");
            Log.i(TAG, "insertApplication2 time["+(System.currentTimeMillis() - startTime)+"]");

            for (Map.Entry<String, Object> value : valueSet) {
                String componentName = value.getKey();
                Integer aclInfo = (Integer) value.getValue();
                if (TextUtils.isEmpty(componentName)) {
                    throw new IllegalArgumentException("'componentName' needs to be some data.");
                }
                // An out-of-range value throws IllegalArgumentException before this component is
                // written, and the finally block also rolls back the components handled earlier in
                // the loop.
                if ((aclInfo < 0) || (1 < aclInfo)) {
                    throw new IllegalArgumentException("'aclInfo' is out of range.");
                }

                {

                    StringBuilder insertAplSb = new StringBuilder();
                    insertAplSb.append("INSERT INTO ").append(ApplicationACLContract.Tables.APL_INFO.getTableName())
                        .append("(").append("componentName").append(") ")
                        .append(" VALUES (?)");
                    String insertAplSql = new String(insertAplSb);
                    String[] insertAplBindArgs = new String[] {componentName};
                    mDb.execSQL(insertAplSql, insertAplBindArgs);

                    Log.i(TAG, "insertApplication3-1 time["+(System.currentTimeMillis() - startTime)+"]");
                    Cursor c = null;
                    try {
                        // Reads the rowid of the APL_INFO row just inserted on this same
                        // connection; that value is used as aplId for every ACL row added below.
                        c = mDb.rawQuery("SELECT LAST_INSERT_ROWID()", null);
                        if (c.moveToFirst()) {
                            aplId = c.getLong(0);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    int i = 0;
                    // Entries are written in multi-row INSERTs of at most 500 value tuples each.
                    // Example: 1203 entryIds give statements of 500, 500 and 203 rows, and count
                    // grows by each batch.
                    while (i < entryIdList.size()) {
                        int numOfValues = 0;
                        StringBuilder insertAclSb = new StringBuilder();
                        insertAclSb.append("INSERT INTO ")
                                .append(ApplicationACLContract.Tables.ACL_INFO.getTableName()).append("(")
                                .append("entryId").append(", ")
                                .append("aplId").append(", ")
                                .append("aclInfo").append(") VALUES ");
                        while ((i < entryIdList.size()) && (numOfValues < 500)) {

                            // Every value is a number produced in this method, so the values are
                            // written straight into the SQL with no bind arguments. Each tuple is
                            // followed by a comma.
                            insertAclSb.append(" (").append(entryIdList.get(i)).append(",")
                            .append(aplId).append(",").append(aclInfo).append("),");
                            i++;

                            numOfValues++;
                        }
                        // Removes the comma after the last tuple. The inner loop always adds at
                        // least one tuple because the outer loop only enters when i is in range,
                        // so there is always a comma to remove.
                        insertAclSb.deleteCharAt(insertAclSb.lastIndexOf(","));
                        String insertAclSql = new String(insertAclSb);

                        Log.i(TAG, "insert["+insertAclSql+"]");
                        mDb.execSQL(insertAclSql);
                        count += numOfValues;
                        Log.i(TAG, "insertApplication3-2 numOfValues[" +  numOfValues + "] time["+(System.currentTimeMillis() - startTime)+"]");
                    }
                    Log.i(TAG, "insertApplication4 time["+(System.currentTimeMillis() - startTime)+"]");
                }
            }

            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "insertApplicationInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Deletes application rows matching whereClause and whereArgs in its own transaction and
     * returns how many were removed.
     */
    public synchronized int deleteApplicationInfo(String whereClause, String[] whereArgs) {
        long startTime = System.currentTimeMillis();
        int count = 0;
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();

            count = mDb.delete(ApplicationACLContract.Tables.APL_INFO.getTableName(), whereClause, whereArgs);

            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "deleteApplicationInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Same as deleteApplicationInfo with no clause: every APL_INFO row is deleted and counted.
     */
    public synchronized int deleteAllApplicationInfo() {
        long startTime = System.currentTimeMillis();
        int count = 0;
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();

            count = mDb.delete(ApplicationACLContract.Tables.APL_INFO.getTableName(), null, null);

            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "deleteAllApplicationInfo() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
        return count;
    }

    /**
     * Drops both tables and recreates them through the helper, all in one transaction, so a
     * failure leaves the old tables and their data in place.
     */
    public synchronized void recreateTable() {
        long startTime = System.currentTimeMillis();
        try {
            mDb = getHelper().getWritableDatabase();
            mDb.beginTransaction();
            {
                StringBuilder sbAclTable = new StringBuilder();
                sbAclTable.append("DROP TABLE IF EXISTS ").append(ApplicationACLContract.Tables.ACL_INFO.getTableName());
                String sql = new String(sbAclTable);
                mDb.execSQL(sql);
            }
            {
                StringBuilder sbAplInfo = new StringBuilder();
                sbAplInfo.append("DROP TABLE  IF EXISTS ").append(
                        ApplicationACLContract.Tables.APL_INFO.getTableName());
                String sql = new String(sbAplInfo);
                mDb.execSQL(sql);
            }
            getHelper().createApplicationTable(mDb);
            getHelper().createAclTable(mDb);

            mDb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            throw new IllegalArgumentException(e);
        } catch (SQLiteDiskIOException e) {
            throw new IllegalStateException("IO_ERROR");
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e);
        } finally {
            try {
                if ((mDb != null) && (mDb.inTransaction()))
                    mDb.endTransaction();
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }

            Log.d(TAG, "recreateTable() is finished. time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Synchronized so two threads cannot each build a helper. The volatile field makes the built
     * helper visible to threads that read it later.
     */
    public synchronized ApplicationACLDatabaseHelper getHelper() {
        if (mDbHelper == null) {
            mDbHelper = new ApplicationACLDatabaseHelper(mContext);
        }
        return mDbHelper;
    }
    /**
     * Removes the ACL rows of every entry not in entryIdList, except the default entry -2, and
     * notifies observers of the ACL URI when any row was removed. This method is not synchronized
     * itself; the query and each chunked delete lock the manager separately, so the whole pass is
     * not a single transaction.
     */
    public void eraseUnexistedEntryData(List<Long> entryIdList) {
        Log.i(TAG, "eraseUnexistedEntryData");

        // Goes through the join, so only entries with at least one row tied to an existing
        // application are seen. An entry appears once per row, and the set below merges the
        // duplicates.
        Cursor c = queryUserACLInfo(new String[]{"entryId"}, null, null, null);
        Set<Long> deleteEntryIdSet = new HashSet<Long>();
        while(c.moveToNext()){
            long entryId = c.getLong(c.getColumnIndex("entryId"));

            if(entryId != DEFAULT_USER_ENTRY_ID){
                // entryId is boxed to Long for contains, so it matches the list's Long values by
                // value rather than by identity.
                if(!entryIdList.contains(entryId)){
                    deleteEntryIdSet.add(entryId);
                }
            }
        }
        c.close();

        if(!deleteEntryIdSet.isEmpty()){
            Log.i(TAG, "eraseUnexistedEntryData deleteCount:"+deleteEntryIdSet.size()+" entryID:"+deleteEntryIdSet);
            String[] whereArgs = null;
            String whereClause = null;
            int count = 0;
            StringBuilder sb = null;
            int deleteTotalCount = 0;
            Set<Long> tmpSet = null;
            while(!deleteEntryIdSet.isEmpty()){
                sb = new StringBuilder();
                // Each round binds at most 999 ids. Example: 2100 ids are deleted in rounds of
                // 999, 999 and 102, with removeAll dropping the ids just used.
                if(deleteEntryIdSet.size()>SQLITE_MAX_EXPR_DEPTH){
                    whereArgs = new String[SQLITE_MAX_EXPR_DEPTH];
                }else{
                    whereArgs = new String[deleteEntryIdSet.size()];
                }

                count = 1;
                tmpSet = new HashSet<Long>();
                for (Long entryId : deleteEntryIdSet) {
                    // Each id adds "entryId= ? or " and fills slot count-1. The break at the 999th
                    // id keeps count within the length of whereArgs.
                    sb.append("entryId= ? or ");
                    whereArgs[count - 1] = String.valueOf(entryId);
                    tmpSet.add(entryId);

                    if (count == SQLITE_MAX_EXPR_DEPTH) {
                        break;
                    }
                    count++;
                }
                // Cuts the final "or" and leaves a trailing space: "entryId= ? or entryId= ? or "
                // becomes "entryId= ? or entryId= ? ".
                sb.delete(sb.lastIndexOf(" or "), sb.lastIndexOf(" "));
                whereClause = new String(sb);
                deleteTotalCount += deleteUserACLInfo(whereClause, whereArgs);
                deleteEntryIdSet.removeAll(tmpSet);
            }
            // Observers are told only when at least one row was actually deleted.
            if(deleteTotalCount > 0){
                mContext.getContentResolver().notifyChange(ApplicationACLContentProvider.NOTIFY_ACLINFO_CONTENT_URI_WIM, null);
            }
        }
    }
}
