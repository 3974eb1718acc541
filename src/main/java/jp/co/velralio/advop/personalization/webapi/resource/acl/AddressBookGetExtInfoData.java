/*
 * Event envelope whose data wraps one addressbook_get_extinfo object with request id, request
 * kind, language and entry id. The getters walk data and the nested object and return null or 0
 * when either is missing. isAppAclInfoRequestKind checks the request kind, and toString prints
 * only the envelope when the nested part is absent.
 */
package jp.co.velralio.advop.personalization.webapi.resource.acl;

import android.util.Log;

public class AddressBookGetExtInfoData {
    private static final String TAG = AddressBookGetExtInfoData.class.getSimpleName();
    /**
     * The only requestKind value for which isAppAclInfoRequestKind returns true.
     */
    private static final int REQUEST_KIND_APL_ACL_INFO = 1;

    public String id;
    public String subscriptionId;
    public String event;
    public String date;
    public Data data;

    public static class AddressBookGetExtInfo {
        public String requestId;
        public int requestKind;
        public int lang;
        public String entryId;
    }

    public static class Data {
        public AddressBookGetExtInfo addressbook_get_extinfo;
    }

    @Override
    public String toString() {
        final String showId = " id[" + id + "]";
        final String showEvent = " event[" + event + "]";
        final String showDate = " date[" + date + "]";
        // Returns the envelope fields alone when the nested object is missing, because the lines
        // below read it without guards.
        if (data == null || data.addressbook_get_extinfo == null) {
            return "【AddressBookGetExtInfoData】" + showId + showEvent + showDate;
        }
        final String showRequestId = " data.requestId[" + data.addressbook_get_extinfo.requestId + "]";
        final String showRequestKind = " data.requestKind[" + data.addressbook_get_extinfo.requestKind + "]";
        final String showLang = " data.lang[" + data.addressbook_get_extinfo.lang + "]";
        final String showEntryId = " data.entryId[" + data.addressbook_get_extinfo.entryId + "]";
        return "【AddressBookGetExtInfoData】" + showId + showEvent + showDate + showRequestId + showRequestKind + showLang + showEntryId;
    }

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public String getRequestId() {
        String requestId = null;
        if (data != null && data.addressbook_get_extinfo != null) {
            requestId = data.addressbook_get_extinfo.requestId;
        }
        return requestId;
    }

    /**
     * Returns 0 when data or the nested object is missing, the same as a stored lang of 0.
     */
    public int getLang() {
        int lang = 0;
        if (data != null && data.addressbook_get_extinfo != null) {
            lang = data.addressbook_get_extinfo.lang;
        }
        return lang;
    }

    public String getEntryId() {
        String entryId = null;
        if (data != null && data.addressbook_get_extinfo != null) {
            entryId = data.addressbook_get_extinfo.entryId;
        }
        return entryId;
    }

    /**
     * True only when data and the nested object exist and requestKind equals 1; for example a kind
     * of 2 or a missing data part gives false, and every false result logs a warning.
     */
    public boolean isAppAclInfoRequestKind() {
        boolean ret;
        if (data != null && data.addressbook_get_extinfo != null
                && REQUEST_KIND_APL_ACL_INFO == data.addressbook_get_extinfo.requestKind) {
            ret = true;
        } else {
            Log.w(TAG, "receiveExtUserInfoInternalEvent. event is not AppAclInfo");
            ret = false;
        }
        return ret;
    }
}
