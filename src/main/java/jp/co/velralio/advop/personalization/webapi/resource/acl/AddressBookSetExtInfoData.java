/*
 * Event envelope for a set request whose data holds a request id, request kind, entry id and an
 * AplAclInfo tree of activity names and authority flags. The getters walk data,
 * addressbook_set_extinfo and, for the lists, aplAclInfo, and return null when any link is absent
 * instead of throwing. The tree types have the same fields as those in ExtinfoGetResultData and
 * UserInfoEventData but are separate classes. isAppAclInfoRequestKind lets a caller check the kind
 * before reading the ACL lists.
 */
package jp.co.velralio.advop.personalization.webapi.resource.acl;

import android.util.Log;

import java.util.ArrayList;

public class AddressBookSetExtInfoData {
    private static final String TAG = AddressBookSetExtInfoData.class.getSimpleName();
    /**
     * The only requestKind value for which isAppAclInfoRequestKind returns true.
     */
    private static final int REQUEST_KIND_APL_ACL_INFO = 1;

    public String id;
    public String subscriptionId;
    public String event;
    public String date;
    public Data data;

    public static class AplAclAuthInfo {
        public boolean authority;

        public AplAclAuthInfo(boolean authority) {
            this.authority = authority;
        }
    }

    public static class AplAclAuthInfoNt {
        /**
         * Package-private, so only code in this package can read or set it.
         */
        ArrayList<AplAclAuthInfo> aplAclAuthInfo;
    }

    public static class ChAplInfo {
        public String activityName;
        public String activityDisplayName;

        public ChAplInfo(String activityName, String activityDisplayName) {
            this.activityName = activityName;
            this.activityDisplayName = activityDisplayName;
        }
    }

    public static class AplAclInfo {
        public ArrayList<ChAplInfo> chAplInfo;
        public ArrayList<AplAclAuthInfo> aplAclAuthInfo;
        public ArrayList<AplAclAuthInfoNt> aplAclAuthInfoNt;

        /**
         * Creates only chAplInfo and aplAclAuthInfo as empty lists; aplAclAuthInfoNt stays null
         * until assigned.
         */
        public AplAclInfo() {
            chAplInfo = new ArrayList<>();
            aplAclAuthInfo = new ArrayList<>();
        }
    }

    public static class AddressBookSetExtInfo {
        public String requestId;
        public int requestKind;
        public String entryId;
        /**
         * Can be null; the list getters check it before reading.
         */
        public AplAclInfo aplAclInfo;
    }

    public static class Data {
        public AddressBookSetExtInfo addressbook_set_extinfo;
    }

    @Override
    public String toString() {
        final String showId = " id[" + id + "]";
        final String showEvent = " event[" + event + "]";
        final String showDate = " date[" + date + "]";
        // Returns the envelope fields alone when the nested object is missing, because the lines
        // below read it without guards.
        if (data == null || data.addressbook_set_extinfo == null) {
            return "【AddressBookGetExtInfoData】" + showId + showEvent + showDate;
        }
        final String showRequestId = " data.requestId[" + data.addressbook_set_extinfo.requestId + "]";
        final String showRequestKind = " data.requestKind[" + data.addressbook_set_extinfo.requestKind + "]";
        final String showEntry = " data.entryId[" + data.addressbook_set_extinfo.entryId + "]";
        return "【AddressBookGetExtInfoData】" + showId + showEvent + showDate + showRequestId + showRequestKind + showEntry;
    }

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public String getRequestId() {
        String requestId = null;
        if (data != null && data.addressbook_set_extinfo != null) {
            requestId = data.addressbook_set_extinfo.requestId;
        }
        return requestId;
    }

    /**
     * Returns null when data or the nested object is missing, the same as a stored null entry id.
     */
    public String getEntryId() {
        String entryId = null;
        if (data != null && data.addressbook_set_extinfo != null) {
            entryId = data.addressbook_set_extinfo.entryId;
        }
        return entryId;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this event;
     * null when data, the nested object or aplAclInfo is missing.
     */
    public ArrayList<ChAplInfo> getChAplInfo() {
        ArrayList<ChAplInfo> result = null;
        if (data != null && data.addressbook_set_extinfo != null && data.addressbook_set_extinfo.aplAclInfo != null) {
            result = data.addressbook_set_extinfo.aplAclInfo.chAplInfo;
        }
        return result;
    }

    /**
     * Same null rules as getChAplInfo, and it also returns the stored list itself rather than a
     * copy.
     */
    public ArrayList<AplAclAuthInfo> getAplAclAuthInfo() {
        ArrayList<AplAclAuthInfo> result = null;
        if (data != null && data.addressbook_set_extinfo != null && data.addressbook_set_extinfo.aplAclInfo != null) {
            result = data.addressbook_set_extinfo.aplAclInfo.aplAclAuthInfo;
        }
        return result;
    }

    /**
     * True only when data and the nested object exist and requestKind equals 1; any other kind or
     * a missing part gives false and logs a warning.
     */
    public boolean isAppAclInfoRequestKind() {
        boolean ret;
        if (data != null && data.addressbook_set_extinfo != null
                && REQUEST_KIND_APL_ACL_INFO == data.addressbook_set_extinfo.requestKind) {
            ret = true;
        } else {
            Log.w(TAG, "receiveExtUserInfoInternalEvent. event is not AppAclInfo");
            ret = false;
        }
        return ret;
    }
}
