package jp.co.velralio.ssowebapiclient.resource;

/**
 * One error of a server's error body, {"message_id":"...","message":"..."}.
 */
public class Error {
    private String message_id;
    private String message;

    public String getMessage_id() {
        return message_id;
    }
}
