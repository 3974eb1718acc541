/*
 * Event envelope with id, subscription id, event name and date strings, whose data part is an
 * ExtUserInfoInternal describing a request: entry id, request id and kind, language, command, file
 * path and an AplAclInfo tree. The AplAclInfo, ChAplInfo and authority types have the same fields
 * as those in ExtinfoGetResultData but are separate classes. Values must therefore be copied field
 * by field between the two, not assigned.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.ArrayList;

public class UserInfoEventData {

    /**
     * Unlike the other envelope fields, id is protected and has no getter here.
     */
    protected String id;
    public String subscriptionId;
    public String event;
    public String date;
    public ExtUserInfoInternal data;

    public static class AplAclInfo{
        public ArrayList <ChAplInfo> chAplInfo;
        public ArrayList<AplAclAuthInfo> aplAclAuthInfo;
        public ArrayList<AplAclAuthInfoNt> aplAclAuthInfoNt;
        /**
         * Creates only chAplInfo and aplAclAuthInfo as empty lists; aplAclAuthInfoNt stays null
         * until assigned.
         */
        public AplAclInfo(){
            chAplInfo = new ArrayList <UserInfoEventData.ChAplInfo>();
            aplAclAuthInfo = new ArrayList <UserInfoEventData.AplAclAuthInfo>();
        }
    }
    public static class AplAclAuthInfo{
        public boolean authority;
        public AplAclAuthInfo(boolean authority){
            this.authority = authority;
        }
    }
    public static class AplAclAuthInfoNt{

        /**
         * Package-private, so only code in this package can read or set it.
         */
        ArrayList<AplAclAuthInfo> aplAclAuthInfo;
    }
    public static class ChAplInfo{
        public String activityName;
        public String activityDisplayName;
        public ChAplInfo(String activityName, String activityDisplayName){
            this.activityName = activityName;
            this.activityDisplayName = activityDisplayName;
        }
    }


    public static class ExtUserInfoInternal{
        public String entryId;
        public String requestId;
        public int requestKind;
        public int lang;
        public int command;
        public String filePath;

        public AplAclInfo aplAclInfo;

        /**
         * Sets only requestId, requestKind and a new empty AplAclInfo; entryId, lang, command and
         * filePath stay null or 0 until assigned.
         */
        public ExtUserInfoInternal(String requestId, int requestKind, boolean result, String errorReason){
            this.requestId = requestId;
            this.requestKind = requestKind;
            this.aplAclInfo = new AplAclInfo();
        }

    }
}
