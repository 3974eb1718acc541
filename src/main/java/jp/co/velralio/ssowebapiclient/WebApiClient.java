/*
 * Forwards personal-data, tenant and log requests to one server client, chosen at construction:
 * CloudClient for CLOUD and LdapClient otherwise. Record calls pass the caller's AccessData
 * straight through after setTenantInfo. For the cloud, setTenantInfo first writes the tenant id
 * and password into that AccessData as JSON. Tenant and log calls build their JSON bodies here and
 * give the client only the server address and that text.
 */
package jp.co.velralio.ssowebapiclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jp.co.velralio.advop.personalization.db.resource.Tenant;
import jp.co.velralio.advop.personalization.db.resource.TenantAuth;
import jp.co.velralio.ssowebapiclient.server.AccessData;
import jp.co.velralio.ssowebapiclient.server.CloudClient;
import jp.co.velralio.ssowebapiclient.server.CommunicationException;
import jp.co.velralio.ssowebapiclient.server.ConversionException;
import jp.co.velralio.ssowebapiclient.server.LdapClient;
import jp.co.velralio.ssowebapiclient.server.LogStructure;
import jp.co.velralio.ssowebapiclient.server.ProtocolException;
import jp.co.velralio.ssowebapiclient.server.ServerClient;

/**
 * Personal data on a server: the LDAP-type server or the cloud. Builds the request bodies that the
 * server's client takes.
 */
public class WebApiClient {

    public enum eClientType {
        LDAP, CLOUD
    }

    private final eClientType mType;
    private final ServerClient mClient;
    private final Gson mGson = new Gson();
    /** Only the @Expose fields of a log are sent: the password is not. */
    private final Gson mLogGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public WebApiClient(eClientType type) {
        mType = type;
        // Any type but CLOUD, null included, gets an LdapClient, whose tenant calls throw
        // UnsupportedOperationException.
        mClient = (type == eClientType.CLOUD) ? new CloudClient() : new LdapClient();
    }

    public boolean isSupport(String serverAddress) throws CommunicationException, ProtocolException, ConversionException {
        return mClient.isSupport(serverAddress);
    }

    public String getUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException {
        setTenantInfo(accessData);
        return mClient.getUserInfo(accessData);
    }

    public String putUserInfo(AccessData accessData, String uploadInfo) throws CommunicationException, ProtocolException, ConversionException {
        setTenantInfo(accessData);
        return mClient.putUserInfo(accessData, uploadInfo);
    }

    public void deleteUserInfo(AccessData accessData) throws CommunicationException, ProtocolException, ConversionException {
        setTenantInfo(accessData);
        mClient.deleteUserInfo(accessData);
    }

    /** Registers a tenant with the given password; gives the new tenant's id. */
    public String registTenant(String server, String tenantPass) throws CommunicationException, ProtocolException, ConversionException {
        Tenant tenant = new Tenant();
        tenant.tenant = new Tenant.TenantInfo();
        tenant.tenant.password = tenantPass;
        // Only the password is set, and Gson leaves null fields out, so the body carries just the
        // tenant's password inside "tenant".
        return mClient.registTenant(server, mGson.toJson(tenant));
    }

    public boolean checkTenant(String server, String tenantId, String tenantPass) throws CommunicationException, ProtocolException, ConversionException {
        return mClient.checkTenant(server, mGson.toJson(createTenantAuth(tenantId, tenantPass)));
    }

    public boolean logging(String server, LogStructure loginfo) throws CommunicationException, ProtocolException, ConversionException {
        // The user and password from the log are passed to the client apart from the JSON body,
        // for the request's own credentials.
        return mClient.logging(server, mLogGson.toJson(loginfo), loginfo.user, loginfo.password);
    }

    /** The cloud checks the tenant before each data request. */
    private void setTenantInfo(AccessData accessData) {
        if (mType == eClientType.CLOUD) {
            // Rewrites tenantInfo on every call from the current tenant id and password.
            // tenantInfo is one of the fields AccessData compares, so filling it also changes
            // which AccessData values count as equal to this one.
            accessData.tenantInfo = mGson.toJson(createTenantAuth(accessData.tenantId, accessData.tenantPass));
        }
    }

    private TenantAuth createTenantAuth(String tenantId, String tenantPass) {
        TenantAuth auth = new TenantAuth();
        auth.tenantId = tenantId;
        auth.password = tenantPass;
        return auth;
    }
}
