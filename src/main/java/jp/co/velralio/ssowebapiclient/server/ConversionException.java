/*
 * Checked exception wrapping a failure to read a response body or encode a request.
 */
package jp.co.velralio.ssowebapiclient.server;

public class ConversionException extends Exception {
    private static final long serialVersionUID = 5738133675632114621L;

    public ConversionException(Exception cause) {
        super(cause);
    }
}
