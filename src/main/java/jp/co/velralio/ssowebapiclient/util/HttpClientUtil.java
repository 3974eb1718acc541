package jp.co.velralio.ssowebapiclient.util;

import org.apache.http.client.HttpClient;

import jp.co.velralio.advop.personalization.webapi.WebApiClient;

public class HttpClientUtil {

    /**
     * Registers HTTPS on port 443 with the socket factory of the app's web API client, which
     * checks the server's certificate and host name.
     */
    public static void setupSSL(HttpClient httpClient) {
        WebApiClient.setupSSL(httpClient, "https", 443);
    }
}
