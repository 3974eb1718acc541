/*
 * Stand-in for SQLCipher's net.sqlcipher classes (stubs/, see README): SQLCipher's native
 * libraries do not load on this JVM. Android's SQLite does the work; nothing is encrypted.
 */
package net.sqlcipher.database;

/** A compiled statement, handed on to android.database.sqlite.SQLiteStatement. */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        SQLiteDatabase.call(() -> {
            mStatement.bindString(index, value);
            return null;
        });
    }

    public long executeInsert() {
        return SQLiteDatabase.call(mStatement::executeInsert);
    }
}
