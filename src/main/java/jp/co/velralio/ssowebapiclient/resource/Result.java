package jp.co.velralio.ssowebapiclient.resource;

/**
 * A server's error body, {"errors":[{"message_id":"...","message":"..."}]}.
 */
public class Result {
    private Error[] errors;

    public Error[] getErrors() {
        return errors;
    }
}
