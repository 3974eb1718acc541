/*
 * Operations on the SSO web API: get, put and delete of per-user data keyed by AccessData, tenant
 * registration and check, and log upload. Every method declares the same three checked exceptions,
 * which separate network failure, a rejected HTTP status, and body encoding or read failure.
 */
package jp.co.velralio.ssowebapiclient.server;

public interface ServerClient {

    boolean isSupport(String serverAddress) throws CommunicationException, ProtocolException, ConversionException;

    String getUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException;

    String putUserInfo(AccessData accessData, String uploadInfo) throws CommunicationException, ProtocolException, ConversionException;

    void deleteUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException;

    /**
     * Returns the registered tenant id, or null when the response carries none.
     */
    String registTenant(String server, String jsonData) throws CommunicationException, ProtocolException, ConversionException;

    boolean checkTenant(String server, String jsonData) throws CommunicationException, ProtocolException, ConversionException;

    boolean logging(String serverAddress, String logData, String user, String password) throws CommunicationException, ProtocolException, ConversionException;
}
