/*
 * Stand-in for SQLCipher's net.sqlcipher classes (stubs/, see README): SQLCipher's native
 * libraries do not load on this JVM. Android's SQLite does the work; nothing is encrypted.
 */
package net.sqlcipher;

/** Unchecked, like SQLCipher's: thrown where android.database.SQLException would be. */
public class SQLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SQLException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
