package jp.co.velralio.advop.personalization.acl;

import android.content.Context;
import android.util.Log;

import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookSetExtInfoData;

/**
 * AddressBookSetExtInfo event receiving task.
 *
 */
public class SetExtEventTask {
    /** Tag for debug */
    private static final String TAG = "PS:ACL:SEET";

    /** Context */
    private Context mContext = null;

    /** Event data */
    private AddressBookSetExtInfoData mEventData;

    /**
     * Constructor
     *
     * @param context
     *             Context
     * @param data
     *             Event data
     */
    public SetExtEventTask(Context context, AddressBookSetExtInfoData data) {
        mContext = context;
        mEventData = data;
    }

    /**
     * start thread.
     */
    public void start() {

        Log.i(TAG, "SetExtEventTask start");
        // Each event gets its own thread. start() returns at once, and the outcome is posted from
        // that thread.
        SetExtEventThread thread = new SetExtEventThread(mContext, mEventData);
        thread.start();
    }
}
