/*
 * Stand-in for SQLCipher's net.sqlcipher classes (stubs/, see README): SQLCipher's native
 * libraries do not load on this JVM. Android's SQLite does the work; nothing is encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.function.Supplier;

import net.sqlcipher.SQLException;

/** An open database, handed on to android.database.sqlite.SQLiteDatabase. */
public class SQLiteDatabase {
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** Android's SQLite is part of the platform: there is nothing to load. */
    public static void loadLibs(Context context) {
    }

    /** Runs an operation, turning Android's SQL exceptions into this package's. */
    static <T> T call(Supplier<T> operation) {
        try {
            return operation.get();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return call(() -> new SQLiteStatement(mDb.compileStatement(sql)));
    }

    public void execSQL(String sql) {
        call(() -> {
            mDb.execSQL(sql);
            return null;
        });
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return call(() -> mDb.rawQuery(sql, selectionArgs));
    }

    /** A null among selectionArgs binds as NULL. */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy,
                having, orderBy, null);
        // Android's own query binds each selection argument as a string and rejects a null one, so
        // the arguments are left out of rawQueryWithFactory and bound in this cursor factory
        // instead, with bindNull for null and bindString otherwise, at 1-based positions (argument
        // 0 goes to position 1).
        return call(() -> mDb.rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                if (selectionArgs[i] == null) {
                    query.bindNull(i + 1);
                } else {
                    query.bindString(i + 1, selectionArgs[i]);
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, table));
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return call(() -> mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> mDb.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> mDb.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        call(() -> {
            mDb.beginTransaction();
            return null;
        });
    }

    public void setTransactionSuccessful() {
        call(() -> {
            mDb.setTransactionSuccessful();
            return null;
        });
    }

    public void endTransaction() {
        call(() -> {
            mDb.endTransaction();
            return null;
        });
    }

    public void close() {
        mDb.close();
    }
}
