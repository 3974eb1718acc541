/*
 * Applies a batch of per-user application ACL values, taken from extended-information rows, on its
 * own thread, then reports the outcome for the request. run first maps application ids to
 * component names from the APL_TABLE_INFO rows. It then groups the ACL_TABLE_INFO rows by entry id
 * into ContentValues keyed by component name and hands them to ApplicationACLManager in one
 * insert. Exactly one of three results (success, failure or cancel) is posted through
 * SmartSdkClient, after which the manager's cancel flag is cleared and the owning task is ended on
 * the handler's thread.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookUpdateAllExtinfoData;

public class UpdateAllExtEventThread extends Thread {

    private static final String TAG = "PS:ACL:UAEETh";

    private static final String ACL_INFO_ACL_SETTING = "ACL_SETTING";
    private static final String ACL_INFO_UNLIMITED = "unlimited";

    /**
     * ACL rows whose entry id equals this value are never inserted.
     */
    private static final String DEFAULT_USER_ENTRY_ID = "-2";

    /** Handler */
    private Handler mHandler;
    /** Context */
    private Context mContext;
    /** AddressBookUpdateAllExtinfoData */
    private AddressBookUpdateAllExtinfoData mEventData;
    /** Extended information list */
    private ArrayList<ArrayList<String>> mExtInfoList;
    /** UpdateAllExtEventTask */
    private UpdateAllExtEventTask mUpdateAllExtEventTask;
    /** SmartSdkClient */
    private SmartSdkClient mSmartSdkClient;
    /** Canceled */
    private volatile boolean mIsCancel;
    /** HashMap for application information save */
    private HashMap<String, HashMap<String, String>> mAclInfo;

    /**
     * Constructor
     *
     * @param context Context
     * @param bookupdateallextinfoData AddressBookUpdateAllExtinfoData
     * @param extInfoList Extended information list
     * @param updateAllExtEventTask UpdateAllExtEventTask
     * @param aclInfo application ACL information
     */
    public UpdateAllExtEventThread(Context context,
            AddressBookUpdateAllExtinfoData bookupdateallextinfoData, ArrayList<ArrayList<String>> extInfoList,
            UpdateAllExtEventTask updateAllExtEventTask,
            HashMap<String, HashMap<String, String>> aclInfo) {
        mIsCancel = false;
        // The Handler is bound to the Looper of the thread that calls the constructor, so that
        // thread must have one; endTask's callback runs there rather than on this worker.
        mHandler = new Handler();
        mContext = context;
        mEventData = bookupdateallextinfoData;
        mExtInfoList = extInfoList;
        mUpdateAllExtEventTask = updateAllExtEventTask;
        mSmartSdkClient = new SmartSdkClient(null);
        mAclInfo = aclInfo;
    }

    @Override
    public void run() {
        Log.i(TAG, "UpdateAllExtEventThread start");

        HashMap<String, String> backupcomponentNameMap = getBackupComponentNameList();
        boolean resultInsert;
        // A cancel that arrives before the insert posts the cancel result without touching the ACL
        // data.
        if (mIsCancel) {
            postExtinfoUpdateAllResultCancel();
        } else {
            resultInsert = insertAclInfo(backupcomponentNameMap);

            if (resultInsert) {
                postExtinfoUpdateAllResult();
            } else {
                // insertAclInfo also returns false when a cancel was seen after the insert, so
                // checking the flag again reports that case as a cancel rather than a failure.
                if (mIsCancel) {
                    postExtinfoUpdateAllResultCancel();
                } else {
                    postExtinfoUpdateAllResultFalse();
                }
            }
        }
    }

    /**
     * get backup component name list from Extended information list.
     * @return backup component name map.
     */
    private HashMap<String, String> getBackupComponentNameList() {

        HashMap<String, String> componentNameMap = new HashMap<String, String>();
        if (null != mExtInfoList) {
            for (ArrayList<String> extInfo : mExtInfoList) {
                try {
                    // A row too short for any index used here throws IndexOutOfBoundsException and
                    // is skipped by the catch below.
                    String key = extInfo.get(ExtInfoConstants.KEY_INDEX);
                    if ("APL_TABLE_INFO".equals(key)) {
                        String aplId = extInfo.get(ExtInfoConstants.APL_ID_INDEX);
                        String componentName = extInfo.get(ExtInfoConstants.COMPONENT_NAME_INDEX);
                        // If two rows carry the same aplId, the later row's component name
                        // replaces the earlier one.
                        componentNameMap.put(aplId, componentName);
                        Log.i(TAG, "getBackupComponentNameList key:" + key
                                + " aplId:" + aplId + " componentName:"
                                + componentName);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Do Nothing.
                }
            }
        }
        return componentNameMap;
    }

    /**
     * insert ACL information.
     * @param backupComponentNameMap backup component name map.
     * @return result
     */
    private boolean insertAclInfo(HashMap<String, String> backupComponentNameMap) {
        boolean result = false;
        HashMap<String, ContentValues> insertInfo = new HashMap<String, ContentValues>();
        //check null condition
        if (mExtInfoList == null || mAclInfo == null) {
            // With no rows or no application info there is nothing to apply; this counts as
            // success, and no insert or change notification happens.
            result = true;
        } else {
            for (ArrayList<String> extInfo : mExtInfoList) {
                try {
                    String key = extInfo.get(ExtInfoConstants.KEY_INDEX);
                    if ("ACL_TABLE_INFO".equals(key)) {
                        String entryId = extInfo.get(ExtInfoConstants.ENTRY_ID_INDEX);
                        if (!DEFAULT_USER_ENTRY_ID.equals(entryId)) {
                            ContentValues values = new ContentValues();
                            // Reusing the entry's ContentValues merges all rows for one entry id,
                            // e.g. rows (entry 1, apl 5, acl 3) and (entry 1, apl 7, acl 0) with
                            // components A and B give {"1": {A=3, B=0}}; a repeated component
                            // keeps the last value.
                            if (insertInfo.containsKey(entryId)) {
                                values = insertInfo.get(entryId);
                            }
                            String aplId = extInfo.get(ExtInfoConstants.ACL_APL_ID_INDEX);
                            int aclInfo = Integer.parseInt(extInfo.get(ExtInfoConstants.ACL_INFO_INDEX));
                            String componentName = backupComponentNameMap.get(aplId);

                            // This also drops rows whose aplId had no APL_TABLE_INFO row, since
                            // componentName is then null, unless mAclInfo holds a null key.
                            if (!mAclInfo.keySet().contains(componentName)) {
                                Log.i(TAG, "insertAclInfo. not exist app: " + componentName);
                                continue;
                            }
                            // Applications whose ACL_SETTING is "unlimited" keep their setting;
                            // their rows are dropped.
                            if (ACL_INFO_UNLIMITED.equals(
                                    mAclInfo.get(componentName).get(ACL_INFO_ACL_SETTING))) {
                                Log.i(TAG, "insertAclInfo. uinlimited app : " + componentName);
                                continue;
                            }
                            values.put(componentName, aclInfo);
                            // An entry is stored only after a value is put, so an entry whose rows
                            // were all skipped never appears in the map.
                            insertInfo.put(entryId, values);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Do Nothing.
                } catch (NumberFormatException e) {
                    // A row whose ACL value is no number is skipped like a short one.
                }
            }

            try {
                // All entries go to the manager in one call; an empty map is still passed when
                // every row was skipped.
                int count = ApplicationACLManager.getInstance(mContext)
                        .insertUserACLInfo(insertInfo);
                Log.i(TAG, "insertAclInfo count:" + count);

                // Observers of the ACL content URI are notified only when the manager reports a
                // positive count.
                if (count > 0) {
                    Log.i(TAG, "insertAclInfo notifyChange count:" + count);
                    mContext.getContentResolver()
                    .notifyChange(ApplicationACLContentProvider.NOTIFY_ACLINFO_CONTENT_URI_WIM,
                            null);
                }
                // A cancel seen after the insert turns the result false, so run posts the cancel
                // result even though rows may already be stored.
                result = !mIsCancel;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "insertAclInfo. " + e.toString());
            } catch (IllegalStateException e) {
                Log.w(TAG, "insertAclInfo. " + e.toString());
            }
        }
        return result;
    }

    /**
     * http Post success data. return success data to server
     */
    private void postExtinfoUpdateAllResult() {
        Log.i(TAG, "postExtinfoGetAllResult");

        try {
            mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(), true, null);
        } catch (IOException e) {
            Log.w(TAG, "postExtinfoGetAllResult. " + e.toString());
        } finally {
            // Inside finally, the manager's cancel flag is reset and the task is ended even when
            // the post throws.
            ApplicationACLManager.getInstance(mContext).setCancel(false);
            endTask();
        }
    }

    /**
     * http Post error data. return error data to server
     */
    private void postExtinfoUpdateAllResultFalse() {
        Log.i(TAG, "postExtinfoUpdateAllResultFalse");

        try {
            // A failure is reported with the reason "other".
            mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(), false, "other");
        } catch (IOException e) {
            Log.w(TAG, "postExtinfoGetAllResultFalse. " + e.toString());
        } finally {
            ApplicationACLManager.getInstance(mContext).setCancel(false);
            endTask();
        }
    }

    /**
     * http Post cancel data. return cancel data to server
     */
    private void postExtinfoUpdateAllResultCancel() {
        Log.i(TAG, "postExtinfoUpdateAllResultCancel");

        try {
            // A cancel is reported as a failed result with the reason "cancel".
            mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(), false, "cancel");
        } catch (IOException e) {
            Log.w(TAG, "postExtinfoGetAllResultCancel. " + e.toString());
        } finally {
            ApplicationACLManager.getInstance(mContext).setCancel(false);
            endTask();
        }
    }

    /**
     * May be called from another thread; it sets the volatile flag read by run and the manager's
     * flag, and whichever post method runs last clears the manager's flag again.
     */
    public void setCancel() {
        Log.i(TAG, "setCancel");
        mIsCancel = true;
        ApplicationACLManager.getInstance(mContext).setCancel(mIsCancel);
    }
    private void endTask() {
        // The task's endTask is posted to the Handler so it runs on the constructing thread; the
        // reference is cleared afterwards, so the posted callback works only once.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mUpdateAllExtEventTask.endTask();
                mUpdateAllExtEventTask = null;
            }
        });
    }
}
