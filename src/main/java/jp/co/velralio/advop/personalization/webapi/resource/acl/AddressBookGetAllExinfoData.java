/*
 * Event envelope whose data wraps one addressbook_get_all_extinfo object holding a request id and
 * a command. The getters reach through data and the nested object and fall back to null or 0 when
 * either is missing. toString builds a one-line summary through those getters, so it does not
 * throw on an event that lacks its data part.
 */
package jp.co.velralio.advop.personalization.webapi.resource.acl;

public class AddressBookGetAllExinfoData {
    private static final String TAG = AddressBookGetAllExinfoData.class.getSimpleName();

    public String id;
    public String subscriptionId;
    public String event;
    public String date;
    public Data data;

    public static class AddressBookGetAllExinfo {
        public String requestId;
        public int command;
    }

    public static class Data {
        public AddressBookGetAllExinfo addressbook_get_all_extinfo;
    }

    @Override
    public String toString() {
        final String showId = " id[" + id + "]";
        final String showEvent = " event[" + event + "]";
        final String showDate = " date[" + date + "]";
        // Goes through the getters, so a missing data part prints null and 0 rather than throwing.
        final String showRequestId = " data.requestId[" + getRequestId() + "]";
        final String showResult = " data.command[" + getCommand() + "]";
        return "【AddressBookGetExtInfoData】" + showId + showEvent + showDate + showRequestId + showResult;
    }

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Returns null when data or the nested object is missing, the same as when the request id
     * itself is null.
     */
    public String getRequestId() {
        String requestId = null;
        if (data != null && data.addressbook_get_all_extinfo != null) {
            requestId = data.addressbook_get_all_extinfo.requestId;
        }
        return requestId;
    }

    /**
     * Returns 0 when data or the nested object is missing, so a stored command of 0 and a missing
     * part look the same to callers.
     */
    public int getCommand() {
        int command = 0;
        if (data != null && data.addressbook_get_all_extinfo != null) {
            command = data.addressbook_get_all_extinfo.command;
        }
        return command;
    }
}
