/*
 * Sends address-book REST calls to an HTTPS URI built by the inherited createSslBuilder, as GETs
 * through reqGetRequest or as JSON POSTs through reqPostRequest. Every request uses the same
 * response handler: any status other than 200, or a 200 with no entity, becomes an
 * HttpResponseException carrying that status, and otherwise the body comes back as a UTF-8 string.
 * The GET methods log a failed status and rethrow it. The five POST methods also retry a 503 by
 * sleeping and then calling themselves again with the same arguments. Those retries share the
 * instance field mRetryCount, so the counter is common to every POST method on the same client and
 * not tied to one request.
 */
package jp.co.velralio.advop.personalization.webapi;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.co.velralio.advop.personalization.acl.AppAclEventService;
import jp.co.velralio.advop.personalization.webapi.resource.ExtinfoGetAllResultData;
import jp.co.velralio.advop.personalization.webapi.resource.ExtinfoGetResultData;
import jp.co.velralio.advop.personalization.webapi.resource.ExtinfoSetResultData;
import jp.co.velralio.advop.personalization.webapi.resource.ExtinfoUpdateAllResultData;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

public class SmartSdkClient extends WebApiClient {

    private final static String TAG = "PS:WEB:SDK";
    /**
     * AUTHORITY value that postExtInfoGetResult turns into a usable flag of true; any other value,
     * including a missing key, gives false.
     */
    private final static String ACL_INFO_USABLE = "1";

    /**
     * Each nested interface groups one endpoint path with the query names or values sent with it;
     * interface fields are implicitly public static final constants.
     */
    public interface ADDRESSBOOK_STATUS {
        String path = "/rws/addressbook/status";
    }

    public interface ADDRESSBOOK_USERAUTHORITIES {
        String path = "/rws/addressbook/userAuthorities";
        /**
         * Repeated once per id in getUserAuthoritiesFromEntryIds instead of joined into one value.
         */
        String queryEntryIds = "entryIds";
        String queryUserId = "userName";
        String queryPassword = "userPassword";
    }

    public interface ADDRESSBOOK_ENTRIES {
        String path = "/rws/addressbook/entries";
        String queryIncludeGroups = "includeGroups";
        String queryEntryId = "entryId";
        String queryField = "field";
        /**
         * Sent as field=forSmartApps on every entries request, on the first page and on any later
         * page.
         */
        String queryFieldValSmartApps = "forSmartApps";
    }

    public interface ADDRESSBOOK_GROUPS {
        String path = "/rws/addressbook/groups";
        String queryField = "field";
        String queryFieldValSmartApps = "forSmartApps";
    }

    public interface ADDRESSBOOK_TAGS {
        String path = "/rws/addressbook/tags";
    }

    public interface ACL_INFO {
        String path = "/rws/addressbook/aclInfo";
    }

    public interface EXTINFO_GET_RESULT {
        String path = "/rws/addressbook/extinfoGetResult";

        String other = "other";
    }

    public interface EXTINFO_SET_RESULT {
        String path = "/rws/addressbook/extinfoSetResult";

        String other = "other";
    }

    public interface EXTINFO_GET_ALL_RESULT {
        String path = "/rws/addressbook/extinfoGetAllResult";

        String other = "other";
        String cancel = "cancel";
    }

    public interface EXTINFO_UPDATE_ALL_RESULT {
        String path = "/rws/addressbook/extinfoUpdateAllResult";

        String other = "other";
        String cancel = "cancel";
    }

    public interface APL_ACL_EXIST {
        String path = "/rws/addressbook/aplAclExist";
    }

    /**
     * One Gson instance serializes the request bodies of all the JSON POST methods.
     */
    private final Gson mGson = new Gson();
    /**
     * Limit for mRetryCount. When every answer is 503, a chain makes the first POST plus at most 5
     * retries, so 6 requests in total.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Milliseconds slept before each 503 retry. A full chain of 5 retries sleeps 5 × 1000 ms = 5
     * s.
     */
    private static final int RETRY_INTERVAL = 1000;
    /**
     * Depth of the current 503 retry chain. All five POST methods read and update this one
     * counter, and it is cleared when a chain ends by returning a retried result or by rethrowing
     * an HTTP status error.
     */
    private int mRetryCount = 0;

    public SmartSdkClient(String productId) {
        super(productId);
    }

    /**
     * Fetches the address-book status with a GET that has no query, and returns the response text
     * unparsed.
     */
    public String getAddressBookStatus() throws IOException {

        URIBuilder builder = createSslBuilder();
        builder.setPath(ADDRESSBOOK_STATUS.path);

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    // The handler returns text only for a 200 with an entity. Any other status, or
                    // a 200 without a body, is thrown with a null message, so callers never get a
                    // null or empty string for those cases.
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }

                    // Reads the whole entity into memory and decodes it as UTF-8.
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            // Only HTTP status failures are logged. Other IOExceptions pass through the next catch
            // unchanged and unlogged.
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    public String getUserAuthoritiesFromEntryIds(Long[] entryIds) throws IOException {

        // Rejects both a null and an empty array with the unchecked InvalidParameterException
        // before any URI is built.
        if (entryIds == null || entryIds.length < 1) {
            throw new InvalidParameterException("set valid entryId");
        }

        URIBuilder builder = createSslBuilder();
        builder.setPath(ADDRESSBOOK_USERAUTHORITIES.path);

        for (Long entryId : entryIds) {
            // Example: {3L, 7L} produces entryIds=3&entryIds=7. A null element throws
            // NullPointerException at longValue().
            builder.addParameter(ADDRESSBOOK_USERAUTHORITIES.queryEntryIds, String.valueOf(entryId.longValue()));
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {

                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }

                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Looks up authorities by user name, with an optional password, and returns the raw response
     * text.
     */
    public String getUserAuthoritiesFromIDPassword(String userId, String password) throws IOException {

        // TextUtils.isEmpty is true for both null and "", so either one is rejected here.
        if (TextUtils.isEmpty(userId)) {
            throw new InvalidParameterException("set valid userId");
        }

        URIBuilder builder = createSslBuilder();

        builder.setPath(ADDRESSBOOK_USERAUTHORITIES.path);
        builder.addParameter(ADDRESSBOOK_USERAUTHORITIES.queryUserId, userId);

        // A null or empty password is left out of the query entirely rather than sent with an
        // empty value.
        if (!TextUtils.isEmpty(password)) {
            builder.addParameter(ADDRESSBOOK_USERAUTHORITIES.queryPassword, password);
        }

        try {
            // Query parameters carry the password and are not logged
            Log.w(TAG, "[S]:" + builder.getPath());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {

                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }

                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            // Unlike the other GET methods, this one passes the exception message to the inherited
            // checkErrors before rethrowing the same exception.
            checkErrors(e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Fetches one page of address-book entries. Pass null for the first page, or a link whose path
     * and query select a later page.
     */
    public String getAllEntries(String nextLink) throws IOException {

        URIBuilder builder = createSslBuilder();

        // From a link, only the path and query parameters are copied; its scheme, host and port
        // are ignored in favor of what createSslBuilder set.
        if (nextLink != null) {
            // URI.create throws IllegalArgumentException if the link is not a valid URI string.
            URIBuilder nextLinkBuilder = new URIBuilder(URI.create(nextLink));
            builder.setPath(nextLinkBuilder.getPath());
            // setParameters replaces any parameters already on the builder with the link's own.
            builder.setParameters(nextLinkBuilder.getQueryParams());
        } else {
            builder.setPath(ADDRESSBOOK_ENTRIES.path);
            // includeGroups=1 is sent only with the first page; later pages carry whatever the
            // link's query holds.
            builder.addParameter(ADDRESSBOOK_ENTRIES.queryIncludeGroups, "1");
        }

        // Appended after either branch, so every page gets field=forSmartApps. addParameter adds a
        // value and does not replace one the link already had.
        builder.addParameter(ADDRESSBOOK_ENTRIES.queryField, ADDRESSBOOK_ENTRIES.queryFieldValSmartApps);

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }

                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Pages through groups in the same way as getAllEntries. The difference is that the first page
     * has no query and nothing is appended to a link's query.
     */
    public String getAllGroups(String nextLink) throws IOException {

        URIBuilder builder = createSslBuilder();

        if (nextLink != null) {
            URIBuilder nextLinkBuilder = new URIBuilder(URI.create(nextLink));
            builder.setPath(nextLinkBuilder.getPath());
            builder.setParameters(nextLinkBuilder.getQueryParams());
        } else {
            builder.setPath(ADDRESSBOOK_GROUPS.path);
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(
                            response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Fetches the tag list with one GET and no query. Unlike the entries and groups calls it takes
     * no link, so it makes no paged request.
     */
    public String getTags() throws IOException {

        URIBuilder builder = createSslBuilder();

        builder.setPath(ADDRESSBOOK_TAGS.path);

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }

                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Fetches ACL info, either as the first request or continued from a link.
     */
    public String getAclInfo(String nextLink) throws IOException {

        URIBuilder builder = createSslBuilder();

        // Unlike the entries and groups paging, the path stays ACL_INFO.path even when a link is
        // given; only the link's query parameters are reused.
        if (nextLink != null) {
            URIBuilder nextLinkBuilder = new URIBuilder(URI.create(nextLink));
            builder.setPath(ACL_INFO.path);
            builder.setParameters(nextLinkBuilder.getQueryParams());
        } else {
            builder.setPath(ACL_INFO.path);
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            String msg = reqGetRequest(builder, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * @param requestId          リクエストID
     * @param aplAclInfo         キー：ActivityID
     *                           值：ActivityDispNameやAuthorityの情報
     * @param postResult         ジョブ完了ステータス(true=正常完了,false=異常終了)
     * @param postResultProperty 異常終了の理由
     */
    public String postExtInfoGetResult(final String requestId,
                                       final HashMap<String, HashMap<String, String>> aplAclInfo,
                                       final boolean postResult, final String postResultProperty) throws IOException {

        URIBuilder builder = createSslBuilder();

        builder.setPath(EXTINFO_GET_RESULT.path);

        // The request kind is always AppAclEventService.REQUEST_KIND_APL_ACL_INFO. The id, status
        // and reason come straight from the arguments.
        ExtinfoGetResultData postData = new ExtinfoGetResultData(requestId, AppAclEventService.REQUEST_KIND_APL_ACL_INFO, postResult, postResultProperty);

        // A null map skips the loop, so nothing is added to either info list and only the status
        // fields carry meaning.
        if (aplAclInfo != null) {
            Set<Entry<String, HashMap<String, String>>> entries = aplAclInfo.entrySet();
            Iterator<Entry<String, HashMap<String, String>>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                // Each entry adds exactly one element to chAplInfo and one to aplAclAuthInfo. The
                // two lists therefore grow in step, and the same index describes the same
                // activity, in whatever order the HashMap iterates.
                Map.Entry<String, HashMap<String, String>> entry = iterator.next();

                // A null inner map makes the next get throw NullPointerException.
                HashMap<String, String> aplInfoMap = entry.getValue();

                // A missing DISPLAY_NAME key gives a null display name, which is still added.
                String activityDisplayName = aplInfoMap
                        .get("DISPLAY_NAME");
                ExtinfoGetResultData.ChAplInfo chAplInfo =
                        new ExtinfoGetResultData.ChAplInfo(entry.getKey(), activityDisplayName);

                postData.aplAclInfo.chAplInfo.add(chAplInfo);

                String usable = aplInfoMap
                        .get("AUTHORITY");

                // Example: an AUTHORITY of "1" gives true, while "0", any other text or a missing
                // key gives false, because ACL_INFO_USABLE.equals(null) is false.
                boolean isUsable = ACL_INFO_USABLE.equals(usable);
                ExtinfoGetResultData.AplAclAuthInfo aplAclAuthInfo =
                        new ExtinfoGetResultData.AplAclAuthInfo(isUsable);
                postData.aplAclInfo.aplAclAuthInfo.add(aplAclAuthInfo);
            }
        }

        HttpEntity postRequestBody;
        // If building the body throws, the method logs and returns null before any request is
        // made. A null result therefore means nothing was posted on that attempt.
        try {
            final String requestBody = mGson.toJson(postData);
            postRequestBody = createJsonEntity(requestBody);

            // The whole serialized body is logged at info level.
            Log.i(TAG, "postExtInfoGetResult. requestBody:" + requestBody);
        } catch (JsonParseException e) {
            Log.w(TAG, "postExtInfoGetResult toJson(). " + e.toString());
            return null;
        } catch (InvalidParameterException e) {
            Log.w(TAG, "postExtInfoGetResult. " + e.toString());
            return null;
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            // Same handler as the GET methods: only a 200 with an entity returns text, and
            // everything else is thrown as HttpResponseException.
            String msg = reqPostRequest(builder, postRequestBody, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
            Log.w(TAG, "[E]:" + builder.getPath());
            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            // Only 503 leads to another attempt, after sleeping RETRY_INTERVAL ms, and its result is
            // returned. An interrupt during the sleep is kept and ends the retries with the 503.
            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                // The counter reaches 0 to 5 across the nested calls. The call that finds 5 stops
                // retrying, clears the counter and rethrows, so at most 6 POSTs are made.
                if (mRetryCount < MAX_RETRY_COUNT) {
                    try {
                        // Blocks the calling thread for RETRY_INTERVAL ms, so a full chain holds
                        // it for about 5 s.
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "postExtinfoUpdateAllResult. " + ie.toString());
                        // Restores the interrupt flag that catching InterruptedException cleared,
                        // so code further up can still see the interrupt.
                        Thread.currentThread().interrupt();
                        mRetryCount = 0;
                        throw e;
                    }
                    // Incremented before the nested call so that call sees the deeper count. The
                    // nested call rebuilds the body from the same arguments.
                    mRetryCount++;
                    final String retried = postExtInfoGetResult(requestId, aplAclInfo, postResult, postResultProperty);
                    // Runs only when the nested call returns. If it throws, the exception leaves
                    // this method at the call and this line is skipped.
                    mRetryCount = 0;
                    return retried;
                }
            }
            // Reached for any status other than 503, and for a 503 once the limit is hit. Clearing
            // here lets the next POST on this instance start a fresh chain.
            mRetryCount = 0;
            throw e;
        } catch (IOException e) {
            // I/O failures that are not HTTP status errors, such as a dropped connection, are
            // neither retried nor logged, and mRetryCount is left as it was.
            throw e;
        }
    }

    /**
     * @param requestId          リクエストID
     * @param postResult         true=正常完了,false=異常終了
     * @param postResultProperty 異常終了の理由
     */
    public String postExtInfoSetResult(final String requestId,
                                       final boolean postResult,
                                       final String postResultProperty) throws IOException {
        // Stays null when the body cannot be built, and that null is what the method returns in
        // that case.
        String msg = null;

        URIBuilder builder = createSslBuilder();
        builder.setPath(EXTINFO_SET_RESULT.path);

        // The posted data holds only the request id, the completion flag and the failure reason.
        ExtinfoSetResultData postData = new ExtinfoSetResultData(requestId, postResult, postResultProperty);

        HttpEntity postRequestBody;
        try {
            final String requestBody = mGson.toJson(postData);
            postRequestBody = createJsonEntity(requestBody);

            Log.i(TAG, "postExtInfoSetResult requestBody:" + requestBody);
        } catch (JsonParseException e) {
            Log.w(TAG, e.toString());
            return msg;
        } catch (InvalidParameterException e) {
            Log.w(TAG, e.toString());
            return msg;
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            msg = reqPostRequest(builder, postRequestBody, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
            Log.w(TAG, "[E]:" + builder.getPath());
            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            // Same 503 retry as postExtInfoGetResult: sleep, call again with the same arguments,
            // clear the counter and return the nested result.
            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                if (mRetryCount < MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "postExtinfoUpdateAllResult. " + ie.toString());
                        // Restores the interrupt flag before clearing the counter and rethrowing
                        // the original 503.
                        Thread.currentThread().interrupt();
                        mRetryCount = 0;
                        throw e;
                    }
                    mRetryCount++;
                    // The nested call uses the same shared counter, so a chain started here can
                    // also be cut short by a counter left raised by another POST method.
                    msg = postExtInfoSetResult(requestId, postResult, postResultProperty);
                    mRetryCount = 0;
                    return msg;
                }
            }
            // Non-503 statuses, and a 503 at the limit, clear the counter and reach the caller
            // unchanged.
            mRetryCount = 0;
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * @param requestId             リクエストID
     * @param postResult            ステータス(true=正常完了,false=異常終了)
     * @param postResultProperty    異常終了の理由
     * @param destinationEntriesUrl 宛先情報のファイルパス
     */
    public String postExtinfoGetAllResult(final String requestId,
                                          final boolean postResult,
                                          final String postResultProperty,
                                          final String destinationEntriesUrl) throws IOException {
        // Returned as null only when serialization fails. Otherwise it holds the server's response
        // text or an exception is thrown.
        String msg = null;
        URIBuilder builder = createSslBuilder();
        builder.setPath(EXTINFO_GET_ALL_RESULT.path);

        // destinationEntriesUrl is passed through unchanged into the posted data along with the
        // request id, status and reason.
        ExtinfoGetAllResultData postData = new ExtinfoGetAllResultData(requestId,
                postResult, postResultProperty, destinationEntriesUrl);

        HttpEntity postRequestBody;
        try {
            // Serialization failures here are logged at error level, unlike the warn level used in
            // postExtInfoSetResult.
            final String requestBody = mGson.toJson(postData);
            postRequestBody = createJsonEntity(requestBody);

            Log.i(TAG, "postExtinfoGetAllResult requestBody:" + requestBody);
        } catch (JsonParseException e) {
            Log.e(TAG, "postExtinfoGetAllResult. " + e.toString());
            return msg;
        } catch (InvalidParameterException e) {
            Log.e(TAG, "postExtinfoGetAllResult. " + e.toString());
            return msg;
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            msg = reqPostRequest(builder, postRequestBody, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
            Log.w(TAG, "[E]:" + builder.getPath());
            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            // A 503 is retried through the same shared mRetryCount chain as the other POST
            // methods.
            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                if (mRetryCount < MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "postExtinfoUpdateAllResult. " + ie.toString());
                        Thread.currentThread().interrupt();
                        mRetryCount = 0;
                        throw e;
                    }
                    mRetryCount++;
                    // Calls again with all four original arguments, so the body is rebuilt from
                    // the same values.
                    msg = postExtinfoGetAllResult(requestId,
                            postResult, postResultProperty, destinationEntriesUrl);
                    mRetryCount = 0;
                    return msg;
                }
            }
            mRetryCount = 0;
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * @param requestId          リクエストID
     * @param postResult         true=正常完了,false=異常終了
     * @param postResultProperty 異常終了の理由
     */
    public String postExtinfoUpdateAllResult(final String requestId,
                                             final boolean postResult,
                                             final String postResultProperty) throws IOException {
        String msg = null;

        URIBuilder builder = createSslBuilder();
        builder.setPath(EXTINFO_UPDATE_ALL_RESULT.path);

        // The posted data holds only the request id, the completion flag and the failure reason.
        ExtinfoUpdateAllResultData postData = new ExtinfoUpdateAllResultData(requestId, postResult, postResultProperty);

        HttpEntity postRequestBody;
        try {
            final String requestBody = mGson.toJson(postData);
            postRequestBody = createJsonEntity(requestBody);

            Log.i(TAG, "postExtinfoUpdateAllResult requestBody:" + requestBody);
        } catch (JsonParseException e) {
            Log.e(TAG, "postExtinfoUpdateAllResult. " + e.toString());
            return msg;
        } catch (InvalidParameterException e) {
            Log.e(TAG, "postExtinfoUpdateAllResult. " + e.toString());
            return msg;
        }

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            msg = reqPostRequest(builder, postRequestBody, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
            Log.w(TAG, "[E]:" + builder.getPath());
            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            // A 503 is retried after a one-second sleep until mRetryCount reaches MAX_RETRY_COUNT;
            // any other status is rethrown at once.
            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                if (mRetryCount < MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "postExtinfoUpdateAllResult. " + ie.toString());
                        Thread.currentThread().interrupt();
                        mRetryCount = 0;
                        throw e;
                    }
                    mRetryCount++;
                    // The nested result replaces msg and is returned as it is, including a null
                    // from a failed serialization on that attempt.
                    msg = postExtinfoUpdateAllResult(requestId, postResult, postResultProperty);
                    mRetryCount = 0;
                    return msg;
                }
            }
            mRetryCount = 0;
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * POSTs to APL_ACL_EXIST.path with no JSON body and returns the response text. It takes part
     * in the same 503 retry chain as the other POST methods.
     */
    public String postAplAclExist() throws IOException {

        URIBuilder builder = createSslBuilder();

        builder.setPath(APL_ACL_EXIST.path);

        try {
            Log.w(TAG, "[S]:" + builder.getPath() + builder.getQueryParams());

            // No entity is built here; null is passed as the request body.
            final String msg = reqPostRequest(builder, null, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    String content = null;
                    if (statusCode != HttpStatus.SC_OK || (response.getEntity()) == null) {
                        throw new HttpResponseException(statusCode, content);
                    }
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            Log.w(TAG, "[E]:" + builder.getPath());

            return msg;
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "[ERR]:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                if (mRetryCount < MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "postExtinfoUpdateAllResult. " + ie.toString());
                        Thread.currentThread().interrupt();
                        mRetryCount = 0;
                        throw e;
                    }
                    mRetryCount++;
                    // Has no arguments to pass on, so each retry makes the same request again.
                    final String retried = postAplAclExist();
                    mRetryCount = 0;
                    return retried;
                }
            }
            // Clears the shared counter before rethrowing so that later POSTs start from zero.
            mRetryCount = 0;
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

}
