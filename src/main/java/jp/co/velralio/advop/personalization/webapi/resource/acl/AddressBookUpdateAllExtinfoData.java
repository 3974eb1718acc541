/*
 * Event envelope whose data wraps one addressbook_update_all_extinfo object with a request id, a
 * command and a file path. The getters walk data and the nested object and return null or 0 when
 * either is missing. toString builds its summary through those getters, so it does not throw on an
 * event that lacks its data part.
 */
package jp.co.velralio.advop.personalization.webapi.resource.acl;

public class AddressBookUpdateAllExtinfoData {
    private static final String TAG = AddressBookUpdateAllExtinfoData.class.getSimpleName();

    public String id;
    public String subscriptionId;
    public String event;
    public String date;
    public Data data;

    public static class AddressBookUpdateAllExinfo {
        public String requestId;
        public int command;
        public String filePath;

    }

    public static class Data {
        public AddressBookUpdateAllExinfo addressbook_update_all_extinfo;
    }

    @Override
    public String toString() {
        final String showId = " id[" + id + "]";
        final String showEvent = " event[" + event + "]";
        final String showDate = " date[" + date + "]";
        final String showRequestId = " data.requestId[" + getRequestId() + "]";
        final String showResult = " data.command[" + getCommand() + "]";
        // Goes through the getters, so a missing data part prints null and 0 rather than throwing.
        final String showFilePath = " data.filePath[" + getFilePath() + "]";
        return "【AddressBookGetExtInfoData】" + showId + showEvent + showDate + showRequestId + showResult + showFilePath;
    }

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Returns null when data or the nested object is missing, the same as a stored null request
     * id.
     */
    public String getRequestId() {
        String requestId = null;
        if (data != null && data.addressbook_update_all_extinfo != null) {
            requestId = data.addressbook_update_all_extinfo.requestId;
        }
        return requestId;
    }

    /**
     * Returns 0 when data or the nested object is missing, so a stored command of 0 and a missing
     * part look the same to callers.
     */
    public int getCommand() {
        int command = 0;
        if (data != null && data.addressbook_update_all_extinfo != null) {
            command = data.addressbook_update_all_extinfo.command;
        }
        return command;
    }

    /**
     * Returns null when data or the nested object is missing, the same as when no file path was
     * stored.
     */
    public String getFilePath() {
        String filePath = null;
        if (data != null && data.addressbook_update_all_extinfo != null) {
            filePath = data.addressbook_update_all_extinfo.filePath;
        }
        return filePath;
    }
}
