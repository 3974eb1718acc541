/*
 * Stand-in for SQLCipher's net.sqlcipher classes (stubs/, see README): SQLCipher's native
 * libraries do not load on this JVM. Android's SQLite does the work; nothing is encrypted.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/** Thrown where android.database.sqlite.SQLiteException would be. */
public class SQLiteException extends SQLException {
    private static final long serialVersionUID = 1L;

    public SQLiteException(Throwable cause) {
        super(cause);
    }
}
