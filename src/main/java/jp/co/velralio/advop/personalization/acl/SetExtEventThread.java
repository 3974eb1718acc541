package jp.co.velralio.advop.personalization.acl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookSetExtInfoData;

/**
 * Thread class for AddressBookSetExtInfo event.
 *
 */
public class SetExtEventThread extends Thread {

    /** Tag for debug */
    private static final String TAG = "PS:ACL:UART";

    /** Context */
    private Context mContext;

    /** Event data */
    private AddressBookSetExtInfoData mEventData;

    /** Error of returning value. */
    private static final int ERROR = -1;

    /** Insert of returning insert judgement */
    private static final int INSERT = 0;

    /** Update of returning insert judgement */
    private static final int UPDATE = 1;

    /** Default entry id of UCS */
    private static final String DEFAULT_USER_ENTRY_ID_UCS = "4294967295";

    /** Default entry id of DB */
    private static final String DEFAULT_USER_ENTRY_ID_DB = "-2";

    /** SmartSdkClient */
    private SmartSdkClient mSmartSdkClient;

    /**
     * Constructor.
     *
     * @param context
     *            Context
     * @param data
     *            Event data
     */
    public SetExtEventThread(Context context, AddressBookSetExtInfoData data) {
        mContext = context;
        mEventData = data;
        mSmartSdkClient = new SmartSdkClient(null);
    }

    @Override
    public void run() {
        Log.i(TAG, "SetExtEventThread start requestId:" + mEventData.getRequestId());
        // The row is inserted or updated depending on whether the converted entry ID already has a
        // row. ERROR posts a failure without writing.
        int result = doQuery();
        if (result == INSERT) {
            doInsert();
        } else if (result == UPDATE) {
            doUpdate();
        } else {
            postExtInfoSetResultFalse();
        }
    }

    /**
     * doQuery function. Ensure whether EntryID exists.
     *
     * @return insert judgement
     */
    private int doQuery() {
        Log.i(TAG, "doQuery entryID:" + mEventData.getEntryId());
        // INSERT is the default, so an empty table or an unmatched ID leads to an insert.
        int result = INSERT;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ApplicationACLContentProvider.ACLINFO_CONTENT_URI_WIM, new String[]{"entryId"}, null, null, null);
            // The ID is converted before comparing, so the UCS default user matches the stored
            // "-2" row.
            String entryId = convertDefaultId(mEventData.getEntryId());
            // A null cursor is treated as a provider failure, not as "no rows", so nothing is
            // written.
            if (cursor == null) {
                result = ERROR;
            } else {
                while (cursor.moveToNext()) {
                    long value = cursor.getLong(cursor.getColumnIndex("entryId"));
                    if (Long.parseLong(entryId) == value) {
                        result = UPDATE;
                        break;
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "doQuery. " + e.toString());
            result = ERROR;
        } catch (IllegalStateException e) {
            Log.w(TAG, "doQuery. " + e.toString());
            result = ERROR;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return result;
    }

    /**
     * Convert Default EntryID of UCS to default EntryID of DB. If EntryID is
     * not Default User ID, return this ID in statu quo.
     *
     * @param entryId
     *            String of EntryID
     * @return entry id by query result
     */
    private String convertDefaultId(String entryId) {
        if (DEFAULT_USER_ENTRY_ID_UCS.equals(entryId)) {
            return DEFAULT_USER_ENTRY_ID_DB;
        }
        return entryId;
    }

    /**
     * Insert function
     *
     */
    private void doInsert() {
        Log.i(TAG, "doInsert entryID:" + mEventData.getEntryId());
        try {
            ContentValues values = createContentValue();
            if (values == null) {
                postExtInfoSetResultFalse();
                return;
            }
            String entryId = convertDefaultId(mEventData.getEntryId());

            Uri.Builder builder = new Uri.Builder();
            // The entry ID travels as a URI query parameter, not as a column in the values.
            builder.scheme("content").authority("jp.co.velralio.advop.personalization.acl").path("/aclInfo/wim")
                    .appendQueryParameter("entryId", entryId);

            mContext.getContentResolver().insert(builder.build(), values);
            // Success is reported whenever insert returns without throwing.
            postExtInfoSetResult();

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "doInsert. " + e.toString());
            postExtInfoSetResultFalse();
        } catch (IllegalStateException e) {
            Log.w(TAG, "doInsert. " + e.toString());
            postExtInfoSetResultFalse();
        }
    }

    /**
     * update function
     *
     */
    private void doUpdate() {
        Log.i(TAG, "doUpdate entryID:" + mEventData.getEntryId());
        try {
            ContentValues values = createContentValue();
            if (values == null) {
                postExtInfoSetResultFalse();
                return;
            }
            String entryId = convertDefaultId(mEventData.getEntryId());

            Uri.Builder builder = new Uri.Builder();

            builder.scheme("content").authority("jp.co.velralio.advop.personalization.acl").path("/aclInfo/wim")
                    .appendQueryParameter("entryId", entryId);

            // No selection is passed. The row is chosen through the entryId query parameter.
            mContext.getContentResolver().update(builder.build(), values, null, null);
            postExtInfoSetResult();

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "doUpdate. " + e.toString());
            postExtInfoSetResultFalse();
        } catch (IllegalStateException e) {
            Log.w(TAG, "doUpdate. " + e.toString());
            postExtInfoSetResultFalse();
        }
    }

    /**
     * Create ContentValues by insert or update information. And judge whether
     * data size of ChAplInfo is equal to aplAclAuthInfo.
     *
     * @return null if data size of ChAplInfo isn't equal to data size of
     *         aplAclAuthInfo. If not, return ContentValues object that put
     *         contents by contents of activityName and value of authority of
     *         ChAplInfo.
     */
    private ContentValues createContentValue() {

        // The two lists are paired by index, so their sizes must match. Otherwise the request
        // fails before anything is written.
        if (mEventData.getChAplInfo().size() != mEventData.getAplAclAuthInfo().size()) {
            return null;
        }
        Log.i(TAG, "createContentValue datasize:" + mEventData.getChAplInfo().size());
        ContentValues values = new ContentValues();
        // Empty lists produce empty ContentValues, which are still sent to the provider.
        for (int i = 0; i < mEventData.getChAplInfo().size(); i++) {
            String activityName = mEventData.getChAplInfo().get(i).activityName;
            boolean authority = mEventData.getAplAclAuthInfo().get(i).authority;

            // The boolean authority is stored as 1 or 0.
            int insertValue = 0;
            if (authority) {
                insertValue = 1;
            }
            Log.i(TAG, "createContentValue activityName:" + activityName + " authority:" + authority);
            // The activity name is used as the column key. A repeated activity name overwrites the
            // earlier value.
            values.put(activityName, Integer.valueOf(insertValue));
        }

        return values;
    }

    private void postExtInfoSetResultFalse() {
        try {
            mSmartSdkClient.postExtInfoSetResult(mEventData.getRequestId(), false, "other");
        } catch (IOException e) {
            Log.w(TAG, "postExtInfoSetResultFalse. " + e.toString());
        }
    }

    private void postExtInfoSetResult() {
        try {
            mSmartSdkClient.postExtInfoSetResult(mEventData.getRequestId(), true, null);
        } catch (IOException e) {
            Log.w(TAG, "postExtInfoSetResult. " + e.toString());
        }
    }


}
