/*
 * Checked IOException subtype that CloudClient uses to wrap network failures from executing a
 * request.
 */
package jp.co.velralio.ssowebapiclient.server;

import java.io.IOException;

public class CommunicationException extends IOException {

    private static final long serialVersionUID = -1168689913241603777L;

    public CommunicationException(Exception cause) {
        super(cause);
    }
}
