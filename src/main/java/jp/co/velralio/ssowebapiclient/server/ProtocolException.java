/*
 * Raised when the server answers with a status the calling method does not accept. It keeps that
 * status and any error list parsed from the body.
 */
package jp.co.velralio.ssowebapiclient.server;

public class ProtocolException extends Exception {
    private static final long serialVersionUID = 1930345221295015399L;

    private int statusCode;

    /**
     * May be null when the response body was empty or could not be parsed as a Result.
     */
    private jp.co.velralio.ssowebapiclient.resource.Error[] errors;

    public ProtocolException(int statusCode, jp.co.velralio.ssowebapiclient.resource.Error[] erros)
    {
        this.statusCode = statusCode;
        this.errors = erros;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public jp.co.velralio.ssowebapiclient.resource.Error[] getErrors() {
        return errors;
    }
}
