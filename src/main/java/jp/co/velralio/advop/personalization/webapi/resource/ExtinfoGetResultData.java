/*
 * Result record for a single get request, holding request id, kind, success flag and error reason
 * plus an AplAclInfo tree of activity names and authority flags. The constructor always builds an
 * empty AplAclInfo, so callers add ChAplInfo and AplAclAuthInfo items to its lists instead of
 * creating a tree. The Result and ErrorReason wrappers, and AplAclAuthInfoNt, keep their fields
 * package-private.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.ArrayList;

public class ExtinfoGetResultData {

    public String requestId;
    public int requestKind;
    public boolean result;

    public String errorReason;

    public AplAclInfo aplAclInfo;
    public static class AplAclInfo{
        public ArrayList <ChAplInfo> chAplInfo;
        public ArrayList<AplAclAuthInfo> aplAclAuthInfo;
        public ArrayList<AplAclAuthInfoNt> aplAclAuthInfoNt;
        /**
         * Creates only chAplInfo and aplAclAuthInfo as empty lists; aplAclAuthInfoNt stays null
         * until assigned.
         */
        public AplAclInfo(){
            chAplInfo = new ArrayList <ExtinfoGetResultData.ChAplInfo>();
            aplAclAuthInfo = new ArrayList <ExtinfoGetResultData.AplAclAuthInfo>();
        }
    }
    public static class ChAplInfo{
        public String activityName;
        public String activityDisplayName;

        public ChAplInfo(String activityName, String activityDisplayName){
            this.activityName = activityName;
            this.activityDisplayName = activityDisplayName;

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
    public static class Result{
        boolean result;
        public Result(boolean result){
            this.result = result;
        }
    }

    public static class ErrorReason{
        String errorReason;
        public ErrorReason(String errorReason){
            this.errorReason = errorReason;
        }
    }
    public ExtinfoGetResultData(String requestId, int requestKind, boolean result, String errorReason){
        this.requestId = requestId;
        this.requestKind = requestKind;
        // A new empty tree on every construction means aplAclInfo is not null right after the
        // constructor returns.
        this.aplAclInfo = new AplAclInfo();
        this.result = result;
        this.errorReason = errorReason;
    }
}
