/*
 * Stand-in for SQLCipher's net.sqlcipher classes (stubs/, see README): SQLCipher's native
 * libraries do not load on this JVM. Android's SQLite does the work; nothing is encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * Opens the file its caller names, creating its folder; a null name is an in-memory database. The
 * key given to getWritableDatabase is accepted and not used.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private final String mName;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mName = name;
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mName != null && mName.startsWith(File.separator)) {
            new File(mName).getParentFile().mkdirs();
        }
        return SQLiteDatabase.call(() -> new SQLiteDatabase(mHelper.getWritableDatabase()));
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
