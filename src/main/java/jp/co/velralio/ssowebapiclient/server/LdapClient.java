/*
 * Sends personal-data record, support and log requests to a server over HTTP on port 80, using one
 * Apache HttpClient. Each request goes through execute, which turns the response into a
 * ResponseContainer of status, ETag header and body text, and turns a failure to reach the server
 * into CommunicationException. Callers then judge the status: checkContent for a read or write,
 * and a wider check for delete and log. The shared ETag store ties reads to writes. getUserInfo
 * and putUserInfo record the tag the server returned, putUserInfo and deleteUserInfo send the
 * stored one as If-Match, and a missing or deleted record drops it.
 */
package jp.co.velralio.ssowebapiclient.server;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jp.co.velralio.ssowebapiclient.resource.Result;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Client for the LDAP-type server's HTTP API. A user's personal data for one package is one
 * record, read with its ETag and written back with that tag as If-Match; a record never read is
 * written with ETag's dummy tag. Every data request carries the user and password (Basic).
 */
public class LdapClient implements ServerClient {

    private static final String BASE_URL = "http://%s:%d";
    private static final int port = 80;
    /**
     * Socket read timeout of 30 000 ms; a connection must open within the 3 000 ms below. The
     * constructor sets both on the client.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 3 * 1000;
    private static final String CHAR_ENCODE = "UTF-8";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";

    private static final String PATH_SUPPORT = "/personalization/support";
    private static final String SERVER_NAME = "personalization";
    /**
     * getRecordUrl fills this with the URI-encoded user id and app id. For example, user "u1" and
     * app "com.a" give /personalization/users/u1/apps/com.a.
     */
    private static final String PATH_RECORD = "/personalization/users/%s/apps/%s";
    private static final String PATH_LOG = "/personalization/logs";

    private static final String TAG = "LdapClient";

    private final Gson gson = new Gson();
    /**
     * One client per LdapClient, shared by every request, so the timeouts set in the constructor
     * apply to all of them.
     */
    private final HttpClient httpClient;

    /**
     * statusCode is always set. content stays "" without an entity; exception is set only when
     * reading the body failed.
     */
    private static class ResponseContainer {
        public int statusCode;
        /**
         * Starts as "" so that Gson reads a missing or unreadable body as null rather than
         * failing; isSupport and getErrors rely on this.
         */
        public String content = "";
        public String eTag;
        public Exception exception;
    }

    public LdapClient() {
        httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), DEFAULT_CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), DEFAULT_NETWORK_TIMEOUT);
    }

    /** The answer to the support request: {"server":"personalization"}. */
    private static class Support {
        String server;
    }

    /** True only when the server answers the support request as this server does. */
    @Override
    public boolean isSupport(String serverAddress) throws CommunicationException, ProtocolException, ConversionException {
        ResponseContainer responseContainer = execute(new HttpGet(getUrl(PATH_SUPPORT, serverAddress)), "isSupport");
        try {
            // A status other than 200 is parsed too, and only the final check decides. An error
            // page that is not JSON lands in the catch and also gives false.
            Support support = gson.fromJson(responseContainer.content, Support.class);
            return responseContainer.statusCode == HttpStatus.SC_OK && support != null && SERVER_NAME.equals(support.server);
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /** The record's JSON, or "" when there is none. */
    @Override
    public String getUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException {
        HttpGet request = new HttpGet(getRecordUrl(accessData));
        ResponseContainer responseContainer = execute(authorize(request, accessData.userId, accessData.password), "getUserInfo");
        // A missing record is not an error. Its stored tag is dropped, so a later put goes out as
        // for a record never read.
        if (responseContainer.statusCode == HttpStatus.SC_NOT_FOUND) {
            ETag.getInstance().removeETag(accessData);
            return "";
        }
        // Any other status throws ProtocolException with the server's errors, and an unreadable
        // body throws ConversionException; either way this happens before any tag is stored.
        checkContent(responseContainer, HttpStatus.SC_OK);
        ETag.getInstance().setETag(accessData, responseContainer.eTag);
        return responseContainer.content;
    }

    @Override
    public String putUserInfo(AccessData accessData, String uploadInfo) throws CommunicationException, ProtocolException, ConversionException {
        HttpPut request = new HttpPut(getRecordUrl(accessData));
        // If-Match carries the tag from the last read or write of an equal AccessData, or the
        // dummy tag when there was none.
        request.setHeader("If-Match", ETag.getInstance().getETag(accessData));
        request.setEntity(createJsonEntity(uploadInfo));
        ResponseContainer responseContainer = execute(authorize(request, accessData.userId, accessData.password), "putUserInfo");
        checkContent(responseContainer, HttpStatus.SC_OK);
        // Stored only after checkContent passed, so a refused write keeps the old tag. The new tag
        // lets the next put follow this one without another read.
        ETag.getInstance().setETag(accessData, responseContainer.eTag);
        return responseContainer.content;
    }

    /** Deleting a record that is already gone does not throw. */
    @Override
    public void deleteUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException {
        HttpDelete request = new HttpDelete(getRecordUrl(accessData));
        request.setHeader("If-Match", ETag.getInstance().getETag(accessData));
        ResponseContainer responseContainer = execute(authorize(request, accessData.userId, accessData.password), "deleteUserInfo");
        int status = responseContainer.statusCode;
        // 200 and 204 mean deleted and 404 means already gone. Anything else throws before the
        // stored tag is touched.
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT && status != HttpStatus.SC_NOT_FOUND) {
            throw new ProtocolException(status, getErrors(responseContainer));
        }
        ETag.getInstance().removeETag(accessData);
    }

    /** Tenants are the cloud's: this server has none. */
    @Override
    public String registTenant(String server, String jsonData) {
        throw new UnsupportedOperationException("registTenant");
    }

    @Override
    public boolean checkTenant(String server, String jsonData) {
        throw new UnsupportedOperationException("checkTenant");
    }

    @Override
    public boolean logging(String serverAddress, String logData, String user, String password) throws CommunicationException, ProtocolException, ConversionException {
        // Unlike record requests, the log goes to a fixed path and authenticates with the user and
        // password passed in, not with an AccessData.
        HttpPut request = new HttpPut(getUrl(PATH_LOG, serverAddress));
        request.setEntity(createJsonEntity(logData));
        ResponseContainer responseContainer = execute(authorize(request, user, password), "logging");
        // Only the status is checked. The answer body is not returned, so a failure to read it
        // does not fail the call.
        if (responseContainer.statusCode != HttpStatus.SC_OK) {
            throw new ProtocolException(responseContainer.statusCode, getErrors(responseContainer));
        }
        return true;
    }

    private ResponseContainer execute(HttpRequestBase request, final String name) throws CommunicationException {
        try {
            // The handler runs while the response is open and copies out everything callers need.
            // HttpClient releases the connection once the handler returns, so the response itself
            // is not kept.
            return httpClient.execute(request, (HttpResponse response) -> {
                ResponseContainer handlerRet = new ResponseContainer();
                handlerRet.statusCode = response.getStatusLine().getStatusCode();
                Header eTag = response.getFirstHeader("ETag");
                handlerRet.eTag = (eTag != null) ? eTag.getValue() : null;
                // A body that cannot be read is stored as exception rather than thrown, so the
                // status still reaches the caller. checkContent turns it into ConversionException
                // where the body matters.
                try {
                    if (response.getEntity() != null) {
                        handlerRet.content = EntityUtils.toString(response.getEntity(), CHAR_ENCODE);
                    }
                } catch (IOException | org.apache.http.ParseException e) {
                    handlerRet.exception = e;
                }
                Log.d(TAG, name + " statusCode: " + handlerRet.statusCode);
                return handlerRet;
            });
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }
    }

    /** Throws unless the status is the expected one and the body was read. */
    private void checkContent(ResponseContainer responseContainer, int expected) throws ProtocolException, ConversionException {
        // The status is checked first. With a wrong status the body is used only by getErrors,
        // which gives null when it could not be read.
        if (responseContainer.statusCode != expected) {
            throw new ProtocolException(responseContainer.statusCode, getErrors(responseContainer));
        } else if (responseContainer.exception != null) {
            throw new ConversionException(responseContainer.exception);
        }
    }

    private HttpRequestBase authorize(HttpRequestBase request, String user, String password) {
        // A null password is sent as empty: user "u" gives "u:" and the header "Basic dTo=".
        // NO_WRAP keeps the Base64 on one header line.
        String credentials = user + ":" + (password == null ? "" : password);
        request.setHeader("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return request;
    }

    private StringEntity createJsonEntity(String object) throws ConversionException {
        try {
            StringEntity result = new StringEntity(object, CHAR_ENCODE);
            result.setContentType(CONTENT_TYPE_JSON);
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new ConversionException(e);
        }
    }

    /** Null when the body is not an error result. */
    private jp.co.velralio.ssowebapiclient.resource.Error[] getErrors(ResponseContainer responseContainer) {
        try {
            // Gson gives null for an empty body, so both no body and a body without "errors" end
            // as null.
            Result errorResult = gson.fromJson(responseContainer.content, Result.class);
            return errorResult != null ? errorResult.getErrors() : null;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    private String getRecordUrl(AccessData accessData) {
        // Uri.encode also encodes "/", so user id "a/b" becomes "a%2Fb" and stays one path
        // segment.
        return getUrl(String.format(PATH_RECORD, Uri.encode(accessData.userId), Uri.encode(accessData.getAppId())),
                accessData.serverAddress);
    }

    private String getUrl(String path, String serverAddress) {
        return String.format(Locale.getDefault(), BASE_URL, serverAddress, port) + path;
    }
}
