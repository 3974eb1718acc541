/*
 * Synchronous HTTPS client for the SSO web API, implementing ServerClient on the HttpClient held
 * inside one AsyncHttpClient. Each public method builds a URL with getUrl and runs the request
 * with a ResponseHandler that copies the status and body text into a ResponseContainer through
 * extractContent. It then maps the outcome: I/O failures become CommunicationException, rejected
 * status codes become ProtocolException carrying errors parsed by getErrors, and body read
 * failures become ConversionException. The three user-data methods first call checkTenant, which
 * clears cookies and posts to the login path on the same client, so the data request always
 * follows a fresh login.
 */
package jp.co.velralio.ssowebapiclient.server;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import jp.co.velralio.advop.personalization.db.resource.Tenant;
import jp.co.velralio.ssowebapiclient.resource.Result;
import jp.co.velralio.ssowebapiclient.util.HttpClientUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CloudClient implements ServerClient {

    public static final String JT_DOMAIN = "jt-host.example";
    public static final String SERVER_DOMAIN = "sso-host.example";

    private static final String BASE_URL = "https://%s:%d";
    private static final int port = 443;
    private static final int DEFAULT_NETWORK_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 3 * 1000;
    private static final String CHAR_ENCODE = "UTF-8";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_PLAINTEXT = "text/plain";
    private static final String HEADER_ID = "X-Application-Id";
    private static final String HEADER_ID_VAL = "YOUR_APPLICATION_ID";
    private static final String HEADER_KEY = "X-Application-Key";
    private static final String HEADER_KEY_VAL = "YOUR_APPLICATION_KEY";

    /**
     * Filled with the URI-encoded tenant id, user id and app id, so reserved characters stay
     * inside one segment: tenant "t 1", user "u/2" and app "a" give
     * "/dam/tenants/t%201/keys/u%2F2/a".
     */
    private static final String PATH_DAM = "/dam/tenants/%s/keys/%s/%s";
    private static final String PATH_AUT_REGISTER = "/aut/service/register";
    private static final String PATH_AUT_USER = "/aut/login/user";
    private static final String PATH_LOG = "/trial/lom/logs";

    private static final String TAG = "CloudClient";

    /**
     * One Gson instance is reused for both tenant parsing and error parsing.
     */
    private final Gson gson = new Gson();
    /**
     * Holds the configured underlying HttpClient; every request method runs synchronously on the
     * caller's thread through its execute.
     */
    private final AsyncHttpClient asyncHttpClient;

    /**
     * Filled inside a ResponseHandler so the status and body text outlive the response. content
     * stays empty when there is no entity or reading it fails, and in the failure case exception
     * records the read error.
     */
    private static class ResponseContainer {
        public int statusCode;
        public String content = "";
        public Exception exception;
    }

    /**
     * Configures the shared client once: timeouts, the two application headers, and SSL setup
     * through HttpClientUtil. Every request method reuses this client, so a change here affects
     * all calls.
     */
    public CloudClient() {
        asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(DEFAULT_NETWORK_TIMEOUT);
        asyncHttpClient.addHeader(HEADER_ID, HEADER_ID_VAL);
        asyncHttpClient.addHeader(HEADER_KEY, HEADER_KEY_VAL);
        HttpClient client = asyncHttpClient.getHttpClient();
        HttpClientUtil.setupSSL(client);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECT_TIMEOUT);
    }

    @Override
    public boolean isSupport(String serverAddress) throws CommunicationException,
            ProtocolException, ConversionException {
        // Accepts every server address without making any network call.
        return true;
    }

    @Override
    public String getUserInfo(final AccessData accessData) throws CommunicationException, ProtocolException, ConversionException {
        // Runs the tenant login first; its exceptions propagate, so no GET is sent when the login
        // fails.
        checkTenant(accessData.serverAddress, accessData.tenantInfo);
        // Stays empty when the server answers 404, so a missing record comes back as an empty
        // string rather than an error.
        String ret = "";
        String url = String.format(PATH_DAM, Uri.encode(accessData.tenantId), Uri.encode(accessData.userId), Uri.encode(accessData.getAppId()));
        HttpGet request = new HttpGet(getUrl(url, accessData.serverAddress));

        try {
            HttpClient client = asyncHttpClient.getHttpClient();
            final ResponseContainer responseContainer = client
                    .execute(request, new ResponseHandler<ResponseContainer>() {
                        @Override
                        public ResponseContainer handleResponse(final HttpResponse response) {
                            ResponseContainer handlerRet = new ResponseContainer();
                            handlerRet.statusCode = response.getStatusLine()
                                    .getStatusCode();
                            extractContent(response, handlerRet);
                            Log.d(TAG, "getUserInfo statusCode: " + handlerRet.statusCode);
                            return handlerRet;
                        }
                    });

            // Any status other than 200 and 404 is a protocol error, and it is checked before any
            // read failure. If the body could not be read, content is "", Gson parses that to
            // null, and the exception carries null errors.
            if (responseContainer.statusCode != HttpStatus.SC_OK && responseContainer.statusCode != HttpStatus.SC_NOT_FOUND) {
                jp.co.velralio.ssowebapiclient.resource.Error[] errors = getErrors(responseContainer);
                throw new ProtocolException(responseContainer.statusCode, errors);
            } else if (responseContainer.statusCode == HttpStatus.SC_OK) {
                // A 200 whose body could not be read is a conversion failure rather than an empty
                // result.
                if(responseContainer.exception != null) {
                    throw new ConversionException(responseContainer.exception);
                }
                ret = responseContainer.content;
            }
        } catch(IOException e) {
            // Connection, timeout and TLS errors from execute end up here and are rethrown as
            // CommunicationException.
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }
        return ret;
    }

    @Override
    public String putUserInfo(final AccessData accessData, String uploadInfo) throws CommunicationException, ProtocolException, ConversionException {
        // Same login-first rule as getUserInfo.
        checkTenant(accessData.serverAddress, accessData.tenantInfo);

        String url = String.format(PATH_DAM, Uri.encode(accessData.tenantId), Uri.encode(accessData.userId), Uri.encode(accessData.getAppId()));
        HttpPut request = new HttpPut(getUrl(url, accessData.serverAddress));
        // The upload string is sent unchanged as UTF-8 JSON; it is not validated here.
        request.setEntity(createJsonEntity(uploadInfo));

        try {
            HttpClient client = asyncHttpClient.getHttpClient();
            final ResponseContainer responseContainer = client
                    .execute(request, new ResponseHandler<ResponseContainer>() {
                        @Override
                        public ResponseContainer handleResponse(final HttpResponse response) {
                            ResponseContainer handlerRet = new ResponseContainer();
                            handlerRet.statusCode = response.getStatusLine()
                                    .getStatusCode();
                            extractContent(response, handlerRet);
                            Log.d(TAG, "putUserInfo statusCode: " + handlerRet.statusCode);
                            return handlerRet;
                        }
                    });

            // Only 200 is accepted, and any other status, including other 2xx codes, raises
            // ProtocolException before a read failure is looked at. On success the response body
            // is returned as is.
            if (responseContainer.statusCode != HttpStatus.SC_OK) {
                jp.co.velralio.ssowebapiclient.resource.Error[] errors = getErrors(responseContainer);
                throw new ProtocolException(responseContainer.statusCode, errors);
            } else if(responseContainer.exception != null) {
                throw new ConversionException(responseContainer.exception);
            } else {
                return responseContainer.content;
            }
        } catch(IOException e) {
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }
    }

    @Override
    public void deleteUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException {
        checkTenant(accessData.serverAddress, accessData.tenantInfo);
        String url = String.format(PATH_DAM, Uri.encode(accessData.tenantId), Uri.encode(accessData.userId), Uri.encode(accessData.getAppId()));
        HttpDelete request = new HttpDelete(getUrl(url, accessData.serverAddress));
        try {
            HttpClient client = asyncHttpClient.getHttpClient();
            final ResponseContainer responseContainer = client
                    .execute(request, new ResponseHandler<ResponseContainer>() {
                        @Override
                        public ResponseContainer handleResponse(final HttpResponse response) {
                            ResponseContainer handlerRet = new ResponseContainer();
                            handlerRet.statusCode = response.getStatusLine()
                                    .getStatusCode();
                            extractContent(response, handlerRet);
                            Log.d(TAG, "deleteUserInfo statusCode: " + handlerRet.statusCode);
                            return handlerRet;
                        }
                    });

            // 200, 204 and 404 all count as success, so deleting a record that is already gone
            // passes. A body read failure is ignored because the content is used only for error
            // parsing.
            if (responseContainer.statusCode != HttpStatus.SC_OK && responseContainer.statusCode != HttpStatus.SC_NO_CONTENT && responseContainer.statusCode != HttpStatus.SC_NOT_FOUND) {
                jp.co.velralio.ssowebapiclient.resource.Error[] errors = getErrors(responseContainer);
                throw new ProtocolException(responseContainer.statusCode, errors);
            }
        } catch(IOException e) {
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }
    }


    //body is a json pattern.
    @Override
    public String registTenant(String serverAddress, String body) throws CommunicationException, ProtocolException, ConversionException {
        // Returns the tenant id from a 200 response. It returns null when that body cannot be
        // parsed as a Tenant or holds none.
        HttpPost request = new HttpPost(getUrl(PATH_AUT_REGISTER, serverAddress));
        // The given text is posted unchanged as UTF-8 JSON.
        request.setEntity(createJsonEntity(body));

        try {
            HttpClient client = asyncHttpClient.getHttpClient();
            final ResponseContainer responseContainer = client
                    .execute(request, new ResponseHandler<ResponseContainer>() {
                        @Override
                        public ResponseContainer handleResponse(final HttpResponse response) {
                            ResponseContainer handlerRet = new ResponseContainer();
                            handlerRet.statusCode = response.getStatusLine()
                                    .getStatusCode();
                            extractContent(response, handlerRet);
                            Log.d(TAG, "registTenant statusCode: " + handlerRet.statusCode);
                            return handlerRet;
                        }
                    });

            // Unlike the data methods, this one checks for a read failure before the status, so
            // such a failure raises ConversionException even on an error status.
            if (responseContainer.exception != null) {
                throw new ConversionException(responseContainer.exception);
            } else if (responseContainer.statusCode != HttpStatus.SC_OK) {
                jp.co.velralio.ssowebapiclient.resource.Error[] errors = getErrors(responseContainer);
                throw new ProtocolException(responseContainer.statusCode, errors);
            } else {
                // Extract the tenant id from the response
                String tenantId = null;
                try {
                    Tenant tenant = gson.fromJson(responseContainer.content, Tenant.class);
                    // Guards both the outer object and its nested tenant field, so a body of {} or
                    // an empty body yields null rather than a NullPointerException.
                    tenantId = tenant == null || tenant.tenant == null ? null : tenant.tenant.tenantId;
                    Log.d(TAG, "registTenant tenantId: " + tenantId);
                } catch(JsonParseException e) {
                    Log.d(TAG, "registTenant e:" + e + " content:" + responseContainer.content);
                }
                return tenantId;
            }
        } catch(IOException e) {
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }
    }

    //body is a json pattern.
    @Override
    public boolean checkTenant(String serverAddress, String body) throws CommunicationException, ProtocolException, ConversionException {
        HttpPost request = new HttpPost(getUrl(PATH_AUT_USER, serverAddress));
        request.setEntity(createJsonEntity(body));

        try {
            // The cast is needed to reach the cookie store. Clearing it first means no cookie from
            // an earlier call goes out with this login, and cookies set by this response stay in
            // the store for the data request that follows on the same client.
            DefaultHttpClient client = (DefaultHttpClient) asyncHttpClient.getHttpClient();
            client.getCookieStore().clear();
            final ResponseContainer responseContainer = client
                    .execute(request, new ResponseHandler<ResponseContainer>() {
                        @Override
                        public ResponseContainer handleResponse(final HttpResponse response) {
                            ResponseContainer handlerRet = new ResponseContainer();
                            handlerRet.statusCode = response.getStatusLine()
                                    .getStatusCode();
                            extractContent(response, handlerRet);
                            Log.d(TAG, "checkTenant statusCode: " + handlerRet.statusCode);
                            return handlerRet;
                        }
                    });

            if (responseContainer.exception != null) {
                throw new ConversionException(responseContainer.exception);
            } else if (responseContainer.statusCode != HttpStatus.SC_OK) {
                jp.co.velralio.ssowebapiclient.resource.Error[] errors = getErrors(responseContainer);
                throw new ProtocolException(responseContainer.statusCode, errors);
            } else {
                // Never returns false; every failure is thrown instead.
                return true;
            }
        } catch(IOException e) {
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }
    }

    @Override
    public boolean logging(String serverAddress, final String logBody, String user_id, String password) throws CommunicationException, ProtocolException, ConversionException {
        // PATH_LOG holds no format specifiers, so formatting returns it unchanged.
        String url = String.format(PATH_LOG);
        HttpPut request = new HttpPut(getUrl(url, serverAddress));
        // The log text goes out as UTF-8 plain text, not JSON.
        request.setEntity(createPlainTextEntity(logBody));
        try {
            HttpClient client = asyncHttpClient.getHttpClient();
            final ResponseContainer responseContainer = client
                    .execute(request, new ResponseHandler<ResponseContainer>() {
                        @Override
                        public ResponseContainer handleResponse(final HttpResponse response) {
                            ResponseContainer handlerRet = new ResponseContainer();
                            handlerRet.statusCode = response.getStatusLine()
                                    .getStatusCode();
                            extractContent(response, handlerRet);
                            Log.d(TAG, "logging body: " + logBody);
                            Log.d(TAG, "logging statusCode: " + handlerRet.statusCode);
                            return handlerRet;
                        }
                    });

            // Only 200 succeeds; a body read failure is ignored since the content only feeds error
            // parsing.
            if (responseContainer.statusCode != HttpStatus.SC_OK) {
                jp.co.velralio.ssowebapiclient.resource.Error[] errors = getErrors(responseContainer);
                throw new ProtocolException(responseContainer.statusCode, errors);
            }
        } catch(IOException e) {
            Log.d(TAG, e.toString());
            throw new CommunicationException(e);
        }

        // Reached only after a 200, so the method either returns true or throws.
        return true;
    }

    /**
     * Wraps the text as a UTF-8 entity with content type "application/json; charset=UTF-8". UTF-8
     * is always supported by Java, so the encoding exception does not arise in practice; it is
     * still mapped to ConversionException.
     */
    private HttpEntity createJsonEntity(String object) throws ConversionException {
        try {
            AbstractHttpEntity result = new StringEntity(object,
                    CHAR_ENCODE);
            result.setContentType(getContentTypeWithCahrset(CONTENT_TYPE_JSON));
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new ConversionException(e);
        }
    }

    /**
     * Same as createJsonEntity, but the content type is "text/plain; charset=UTF-8".
     */
    private HttpEntity createPlainTextEntity(String object) throws ConversionException {
        try {
            AbstractHttpEntity result = new StringEntity(object,
                    CHAR_ENCODE);
            result.setContentType(getContentTypeWithCahrset(CONTENT_TYPE_PLAINTEXT));
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new ConversionException(e);
        }
    }

    /**
     * Reads the whole entity as a UTF-8 string, which also consumes it. Errors are stored rather
     * than thrown because the handlers' handleResponse declares no checked exceptions, and each
     * caller decides later whether a read failure matters.
     */
    private void extractContent(final HttpResponse response,
                                ResponseContainer resultContainer) {
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                resultContainer.content = EntityUtils.toString(entity, CHAR_ENCODE);
            }
        } catch(ParseException e) {
            Log.e(TAG, e.toString());
            resultContainer.exception = e;
        } catch(IOException e) {
            Log.e(TAG, e.toString());
            resultContainer.exception = e;
        }
    }

    private String getBaseUrl(String serverAddress) {
        return String.format(Locale.getDefault(), BASE_URL, serverAddress, port);
    }

    /**
     * For example, "text/plain" becomes "text/plain; charset=UTF-8".
     */
    private String getContentTypeWithCahrset(final String contentType) {
        StringBuilder buf = new StringBuilder(contentType);
        buf.append("; charset=").append(CHAR_ENCODE);
        return buf.toString();
    }

    /**
     * Parses the error body as a Result. It returns null when the body is empty, the JSON literal
     * null, or not valid JSON, so users of ProtocolException.getErrors must handle a null array.
     */
    private jp.co.velralio.ssowebapiclient.resource.Error[] getErrors(final ResponseContainer responseContainer)
    {
        jp.co.velralio.ssowebapiclient.resource.Error[] errors = null;
        try {
            Result errorResult = objectFromJson(responseContainer.content, Result.class);
            if (errorResult != null) {
                errors = errorResult.getErrors();
            }
        } catch(JsonSyntaxException e) {
            Log.e(TAG, e.toString());
        } catch(ParseException e) {
            Log.e(TAG, e.toString());
        }
        return errors;

    }

    /**
     * Concatenates the base URL and the path with no separator, so the path must start with "/".
     * The full URL is logged at debug level.
     */
    private String getUrl(String path, String serverAddress){
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl(serverAddress)).append(path);
        String result = sb.toString();
        Log.d(TAG, "url: " + result);
        return result;
    }

    /**
     * Null text is treated as empty, for which Gson returns null instead of failing; a null class
     * also yields null.
     */
    private <T> T objectFromJson(String text, Class<T> classOfT) throws JsonSyntaxException {
        if (classOfT == null) {
            return null;
        }
        return gson.fromJson(text == null ? "" : text, classOfT);
    }
}
