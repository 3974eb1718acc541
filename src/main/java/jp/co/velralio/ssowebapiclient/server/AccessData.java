package jp.co.velralio.ssowebapiclient.server;

import java.util.Arrays;

/**
 * Who reaches which record on which server. Equal values are equal keys, so ETag finds a record's
 * tag again for a new AccessData of the same user, password, package and server.
 */
public class AccessData {
    public String userId;
    public String password;
    public String serverAddress;
    public String tenantId;
    public String tenantPass;
    public String tenantInfo;
    private final String appId;

    public AccessData(String userId, String password, String appId, String serverAddress) {
        this.userId = userId;
        this.password = password;
        this.appId = appId;
        this.serverAddress = serverAddress;
    }

    public String getAppId() {
        return appId;
    }

    private Object[] values() {
        return new Object[] {userId, password, appId, serverAddress, tenantId, tenantPass, tenantInfo};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessData && Arrays.equals(values(), ((AccessData) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
