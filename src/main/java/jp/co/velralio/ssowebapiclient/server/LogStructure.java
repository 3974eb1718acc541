/*
 * Log record fields; password alone lacks @Expose, so a Gson that requires @Expose leaves it out.
 */
package jp.co.velralio.ssowebapiclient.server;

import com.google.gson.annotations.Expose;

public class LogStructure {

    @Expose
    public String package_name;

    @Expose
    public String user;

    public String password;

    @Expose
    public String user_hash;

    @Expose
    public String time;

    @Expose
    public long unix_time;
}
