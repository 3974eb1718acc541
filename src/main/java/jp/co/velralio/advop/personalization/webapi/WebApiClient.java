/*
 * Builds and sends HTTP requests to one fixed gateway host for subclasses, and decodes JSON
 * replies with Gson. A subclass gets a URIBuilder from createBasicBuilder or createSslBuilder,
 * adds a path and query, and passes it to reqGetRequest, reqPutRequest or reqPostRequest, with a
 * body from createJsonEntity or createPlainTextEntity where one is needed. Each request call
 * builds a new client, runs the request through the caller's ResponseHandler, and closes the
 * client in a finally block, so no connection is kept between calls. The builder's scheme picks
 * the connection setup and its path picks extra default headers. checkErrors turns a response body
 * into an Errors object whose list is never null.
 */
package jp.co.velralio.advop.personalization.webapi;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

public class WebApiClient {
    private static final String TAG = "PS:WEB:CLI";

    /**
     * The https and http builders use the same host name and differ only in scheme and port.
     */
    private static final String SSL_HOST_NAME = "gw.machine.address";
    private static final int SSL_HTTPS_PORT = 54443;
    private static final String DEFAULT_HOST_NAME = "gw.machine.address";
    private static final int DEFAULT_HTTP_PORT = 54080;
    /**
     * Timeouts are in milliseconds: 1000 applies to connecting and to getting a connection from
     * the manager, 20000 to waiting for data on an open socket.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int SOCKET_TIMEOUT = 20000;

    private static final String KEY_ACCEPT = "Accept";
    private static final String KEY_AUTHORIZATION = "Authorization";

    protected static final String ACCEPT_APPLICATION_JSON = "application/json";
    protected static final String ACCEPT_APPLICATION_XML = "application/xml";
    /**
     * Used both to encode entity bodies and as the charset parameter of their Content-Type.
     */
    protected static final String CHARCODE_UTF8 = "UTF-8";

    private static final String KEY_HOST = "Host";
    private static final String KEY_X_APPLICATION_ID = "X-Application-Id";
    private static final String KEY_X_APPLICATION_NAME = "X-Application-Name";
    private static final String KEY_X_SS_AUTHORIZATION = "X-SS-Authorization";

    private static final String KEY_X_SUBSCRIPTION_ID = "X-Subscription-Id";
    private static final String VAL_X_APPLICATION_NAME = "PersonalizationService";
    /**
     * Sent unchanged in the X-SS-Authorization header, only for the address book paths listed in
     * createHttpClient.
     */
    private static final String VAL_X_SS_AUTHORIZATION = "JExvY2FsU3lzdGVtATo=";

    private static final String DEFAULT_SCHEME = "http";
    private static final String SSL_SCHEME = "https";

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_PLAINTEXT = "text/plain";

    /**
     * Set once by the constructor and sent as the X-Application-Id default header; a null or empty
     * id leaves that header out.
     */
    final String mProductId;

    protected WebApiClient(String prodId) {
        mProductId = prodId;
    }

    CloseableHttpClient mClient;

    /**
     * Builds a new client for one request, with headers chosen from the builder's path and
     * connections chosen from its scheme. Returns null if one of the caught exceptions is thrown
     * while building the TLS context.
     */
    private CloseableHttpClient createHttpClient(URIBuilder ub) {


        // The stale check tests a kept connection before reuse, so a connection dropped by the
        // gateway is not used for a request.
        RequestConfig requestConfig = RequestConfig.custom()
                .setStaleConnectionCheckEnabled(true)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                .build();

        List<Header> headers = new ArrayList<Header>();
        if (!TextUtils.isEmpty(mProductId)) {
            headers.add(new BasicHeader(KEY_X_APPLICATION_ID, mProductId));
        }
        // Host is always the fixed gateway name, whatever host the builder holds.
        headers.add(new BasicHeader(KEY_HOST, DEFAULT_HOST_NAME));
        // Address book APIs require the system authorization header
        if (ub.getPath().contains("/rws/addressbook/userAuthorities")
                || ub.getPath().contains("/rws/addressbook/entries")
                || ub.getPath().contains("/rws/addressbook/groups")
                || ub.getPath().contains("/rws/addressbook/tags")
                || ub.getPath().contains("/rws/addressbook/status")
                || ub.getPath().contains("/rws/addressbook/aclInfo")
                || ub.getPath().contains("/rws/addressbook/extinfoGetResult")
                || ub.getPath().contains("/rws/addressbook/extinfoSetResult")
                || ub.getPath().contains("/rws/addressbook/extinfoGetAllResult")
                || ub.getPath().contains("/rws/addressbook/extinfoUpdateAllResult")
                || ub.getPath().contains("/rws/addressbook/aplAclExist")) {
            // Matching is by substring, so a path such as /rws/addressbook/entries/7 also gets
            // this header.
            headers.add(new BasicHeader(KEY_X_SS_AUTHORIZATION, VAL_X_SS_AUTHORIZATION));
        }
        if (ub.getPath().contains("/rws/addressbook/entries")) {
        }

        CloseableHttpClient client = null;
        // Only the exact scheme "https" takes this branch; any other scheme, including null, gets
        // the plain client below.
        if (SSL_SCHEME.equals(ub.getScheme())) {
            try {
                // the gateway's certificate and host name are checked against the trusted CAs
                SSLContext sslContext = new SSLContextBuilder()
                        .loadTrustMaterial(null).build();

                SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                        sslContext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                // Maps scheme names to socket factories; http is registered too, so the same
                // manager can open a plain connection if a request URI uses http.
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                        .<ConnectionSocketFactory> create().register("http",
                                PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", sslSocketFactory).build();

                // This manager holds a single connection, which is enough since each client serves
                // one request.
                BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                        socketFactoryRegistry);


                client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
                        .setDefaultHeaders(headers).setConnectionManager(connectionManager)
                        .build();

            } catch (NoSuchAlgorithmException e) {
                // After any of these failures client stays null and that null is returned.
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        } else {
            // Plain http keeps the builder's default connection manager, with the same config and
            // headers as the https client.
            client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
                    .setDefaultHeaders(headers).build();
        }
        return client;
    }

    /**
     * Only scheme http, the fixed host and port 54080 are set; callers add the path and
     * parameters.
     */
    protected URIBuilder createBasicBuilder() {
        URIBuilder uriBuilder = new URIBuilder().setScheme(DEFAULT_SCHEME)
                .setHost(DEFAULT_HOST_NAME).setPort(DEFAULT_HTTP_PORT);

        return uriBuilder;
    }

    /**
     * Same as createBasicBuilder but with scheme https and port 54443, which makes
     * createHttpClient take its TLS branch.
     */
    protected URIBuilder createSslBuilder() {
        URIBuilder uriBuilder = new URIBuilder().setScheme(SSL_SCHEME).setHost(SSL_HOST_NAME)
                .setPort(SSL_HTTPS_PORT);
        return uriBuilder;
    }

    /**
     * Returns whatever the handler returns. If the builder cannot form a valid URI, the error is
     * logged and null is returned. IOExceptions from execute, including those the handler throws,
     * reach the caller after the client is closed.
     */
    protected <T> T reqGetRequest(URIBuilder uriBuilder, ResponseHandler<T> rh) throws IOException {

        CloseableHttpClient client = createHttpClient(uriBuilder);
        try {
            HttpGet request = new HttpGet(uriBuilder.build());
            return client.execute(request, rh);
        } catch (URISyntaxException e) {
            Log.w(TAG, "reqGetRequest " + e);
        } finally {
            try {
                // Closing releases the client's connection manager; errors on close are ignored so
                // they cannot replace the result or the exception in flight.
                client.close();
            } catch (IOException e) {
            }
        }
        // Reached only after a URISyntaxException, because the try block otherwise returns or
        // throws.
        return null;
    }


    /**
     * Same flow as reqGetRequest, with the entity sent as the PUT body; the null for a bad URI is
     * returned from inside the catch.
     */
    protected <T> T reqPutRequest(URIBuilder uriBuilder, HttpEntity entity,
            ResponseHandler<T> rh) throws IOException {

        CloseableHttpClient client = createHttpClient(uriBuilder);
        try {
            HttpPut request = new HttpPut(uriBuilder.build());
            request.setEntity(entity);
            return client.execute(request, rh);
        } catch (URISyntaxException e) {
            Log.w(TAG, "reqPutRequest " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same flow as reqPutRequest, with the entity sent as a POST body.
     */
    protected <T> T reqPostRequest(URIBuilder uriBuilder, HttpEntity entity,
            ResponseHandler<T> rh) throws IOException {

        CloseableHttpClient client = createHttpClient(uriBuilder);
        try {
            HttpPost request = new HttpPost(uriBuilder.build());
            request.setEntity(entity);
            return client.execute(request, rh);
        } catch (URISyntaxException e) {
            Log.w(TAG, "reqPostRequest " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Shared by checkErrors for every parse; one Gson instance can be reused across calls.
     */
    protected Gson mGson = new Gson();

    /**
     * A null class gives null without parsing. A null json is passed to Gson as an empty string
     * instead. Malformed JSON throws JsonSyntaxException to the caller.
     */
    public static <T> T convertJsonToObject(Gson gson, String json, Class<T> classOfTarget)
            throws JsonSyntaxException {
        if (classOfTarget == null) {
            return null;
        }
        return gson.fromJson(json == null ? "" : json, classOfTarget);
    }

    /**
     * Works like convertJsonToObject but parses through the Type from TypeToken; for a plain Class
     * that Type is the class itself, so no generic parameters are captured.
     */
    public static <T> T convertJsonToObjectMap(Gson gson, String json, Class<T> classOfTarget)
            throws JsonSyntaxException {
        if (classOfTarget == null) {
            return null;
        }

        Type t = TypeToken.get(classOfTarget).getType();

        return gson.fromJson(json == null ? "" : json, t);
    }

    /**
     * Falls back to an empty Errors with an empty list when the body is null, is not valid JSON,
     * parses to null or has no errors field, so callers can loop over errs.errors without null
     * checks. Each call logs one warning listing every message_id, e.g. two errors give
     * "checkErrors err:" followed by both ids, each followed by a space.
     */
    protected Errors checkErrors(String respContents) {
        Errors errs = null;
        try {
            if (respContents != null) {
                errs = convertJsonToObject(mGson, respContents, Errors.class);
            }
        } catch (JsonSyntaxException e) {
        }
        if (errs == null) {
            errs = new Errors();
        }

        if (errs.errors == null) {
            errs.errors = new ArrayList<Errors.Error>();
        }

        StringBuffer msg = new StringBuffer("checkErrors err:");
        for (Errors.Error err : errs.errors) {
            msg.append(err.message_id).append(" ");
        }
        Log.w(TAG, new String(msg));

        return errs;
    }

    /**
     * Registers the platform's default SSL socket factory under the given scheme name and port in
     * the client's scheme registry. Any exception, such as one from a client without that
     * registry, is printed and ignored.
     */
    public static void setupSSL(HttpClient httpClient, String sslScheme, int sslPort) {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            Scheme sslScheme1 = new Scheme(sslScheme, sf, sslPort);
            httpClient.getConnectionManager().getSchemeRegistry().register(sslScheme1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected enum eAPIType {
        SMART_SDK, CATS
    }

    /**
     * Encodes the string as UTF-8 and sets Content-Type to "application/json; charset=UTF-8". Java
     * always supports UTF-8, so the catch only turns the checked exception into an unchecked one.
     */
    protected HttpEntity createJsonEntity(String jsonString) {
        try {
            StringEntity entity = new StringEntity(jsonString, CHARCODE_UTF8);
            entity.setContentType(getContentTypeWithCharset(CONTENT_TYPE_JSON));
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new InvalidParameterException("object: " + jsonString);
        }
    }

    /**
     * Same as createJsonEntity with type text/plain; any string passed in is sent as the body.
     */
    protected HttpEntity createPlainTextEntity(String productId) {
        try {
            StringEntity entity = new StringEntity(productId, CHARCODE_UTF8);
            entity.setContentType(getContentTypeWithCharset(CONTENT_TYPE_PLAINTEXT));
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new InvalidParameterException("object: " + productId);
        }
    }

    /**
     * Appends the fixed charset, e.g. "text/plain" becomes "text/plain; charset=UTF-8".
     */
    protected String getContentTypeWithCharset(String type) {
        StringBuilder sb = new StringBuilder(type);
        sb.append("; charset=").append(CHARCODE_UTF8);
        return sb.toString();
    }

    private static class AllTrustSSLSocketFactory extends SSLSocketFactory {
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public AllTrustSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException,
                KeyStoreException, UnrecoverableKeyException {
            super((KeyStore) null);
            X509TrustManager tm = new AllAcceptX509TrustManager();
            sslContext.init(null, new TrustManager[] {
                tm
            }, null);
            setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

    }

    public static class AllAcceptX509TrustManager implements X509TrustManager {
        /**
         * One shared instance, held in an array because SSLContext.init takes its trust managers
         * as an array.
         */
        public static final TrustManager[] TRUST_MANAGERS = new TrustManager[] {
                new AllAcceptX509TrustManager()
        };
        /**
         * Empty and shared; getAcceptedIssuers returns this same array on every call.
         */
        private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return acceptedIssuers;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificateChain, String authType)
                throws CertificateException {
            return;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificateChain, String authType)
                throws CertificateException {
            return;
        }

        public boolean isClientTrusted(X509Certificate[] cert) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            return true;
        }
    }

}
