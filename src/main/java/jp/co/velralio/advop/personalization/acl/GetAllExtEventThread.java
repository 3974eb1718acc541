/*
 * Builds a CSV backup of the application ACL table for one request and reports the outcome through
 * SmartSdkClient. run clears the backup directory, reads every row of the ACL content provider
 * into two in-memory tables, checks once for cancellation, writes the CSV and then posts success,
 * failure or cancel. Disk work in deleteFile and createFile happens only after checkHddReady
 * succeeds and between HddAccess.PERSONALIZATION_ACL start and end. Each of the three post methods
 * ends by posting endTask to the Handler made with this object, so the owning task is told exactly
 * once per run, on the constructing thread's looper.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookGetAllExinfoData;

/**
 * It is a thread class that creates a file from DB.
 */
public class GetAllExtEventThread extends Thread {

    private static final String TAG = "PS:ACL:GAEETh";
    /**
     * Relative path with no leading slash; createFile and isInsideBackupDir join it with
     * BACKUP_FILE_PATH, while the path reported to the server uses BACKUP_FILE_PATH alone.
     */
    private static final String MOUNT_FILE_PATH = "mnt/hdd";
    private static final String BACKUP_FILE_PATH = "/jp.co.velralio.advop.personalization/backup";

    Context mContext;
    AddressBookGetAllExinfoData mEventData;
    HashMap<String, HashMap<String, String>> mAclInfo;
    /**
     * Created when this object is constructed, so it binds to the constructing thread's Looper and
     * endTask runs there rather than on this worker thread; the constructing thread must have a
     * Looper, or the no-argument Handler constructor throws.
     */
    private Handler mHandler = new Handler();
    private SmartSdkClient mSmartSdkClient;
    /**
     * Written by setCancel from another thread and read once in run; volatile makes that write
     * visible here. A cancel arriving after that single check does not stop file creation.
     */
    private volatile boolean mIsCancel = false;

    // The task it owns.
    GetAllExtEventTask mGetAllExtEventTask;

    /**
     * Constructor of GetAllExtEventThread
     * @param context Context
     * @param eventData Request information
     * @param aclInfo ACL Information
     * @param task EventHandler of extended information acquisition process
     */
    public GetAllExtEventThread(Context context, AddressBookGetAllExinfoData eventData,
            HashMap<String, HashMap<String, String>> aclInfo, GetAllExtEventTask task) {
        // Stores the given references as they are; mSmartSdkClient is the only object created
        // here.
        mContext = context;
        mEventData = eventData;
        mAclInfo = aclInfo;
        mGetAllExtEventTask = task;

        // WebAPI
        mSmartSdkClient = new SmartSdkClient(null);
    }

    @Override
    public void run() {
        Log.i(TAG,"GetAllExtEventThread start");

        // Delete exist file
        deleteFile();

        // Get the extended information in the DB.
        HashMap<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>> extInfoMap = queryDbInfo();

        // Null means the provider query failed, through a null cursor or a caught exception; a
        // query with no rows still gives a non-null map and produces a file.
        if (extInfoMap == null) {
            // DB acquisition failure
            postExtinfoGetAllResultFalse();
            return;
        }

        // If the cancel is requested, post the result and exit the processing.
        if (mIsCancel) {
            // This check comes after deleteFile has already run and the query is done, so a
            // cancelled run may still have removed the old backup files.
            postExtinfoGetAllResultCancel();
            return;
        }

        // Create a file
        boolean result = createFile(extInfoMap);
        // A false result covers an HDD that is not ready, a lock that could not be taken, a
        // rejected path and write errors.
        if(result){
            // Post the result to server-side.
            postExtinfoGetAllResult();
        } else {
            postExtinfoGetAllResultFalse();
        }
    }

    private void deleteFile() {
        // If the HDD is not ready or the lock is not taken, nothing is deleted and run carries on
        // regardless. Each early return below releases the lock taken here.
        if (checkHddReady()) {
            // lock
            if (HddAccess.PERSONALIZATION_ACL.start()) {
                // Delete exist file
                File deldir = new File(MOUNT_FILE_PATH + BACKUP_FILE_PATH);
                if (!deldir.exists()) {
                    HddAccess.PERSONALIZATION_ACL.end();
                    return;
                }
                // listFiles returns null when the path is not a directory or cannot be read.
                File[] files = deldir.listFiles();
                if (files == null) {
                    HddAccess.PERSONALIZATION_ACL.end();
                    return;
                }
                // Only direct entries are removed; a subdirectory that still holds files fails to
                // delete, and each failure is only logged without stopping the loop.
                for (int i = 0; i < files.length; i++) {
                    boolean result = files[i].delete();
                    Log.i(TAG, "deletefile:" + files[i].getName()
                            + " result:" + result);
                }
                // Unlock
                HddAccess.PERSONALIZATION_ACL.end();
            }
        }
    }
    /**
     * Get the extended information in the DB
     * @return Extended information in the DB (null on failure)
     */
    private HashMap<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>> queryDbInfo() {
        // extInfoMap receives exactly one entry pairing table1 with table2, which createFile
        // relies on when it counts lines.
        HashMap<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>> extInfoMap = new HashMap<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>>();
        // table1 maps aplId to componentName; a repeated aplId keeps the last row's name, so it
        // can hold fewer entries than there are rows.
        SparseArray<String> table1 = new SparseArray<String>();
        // table2 keys are one-entry maps {entryId=aplId} compared by content, so rows with the
        // same entryId and aplId collapse into one and keep the last aclInfo: rows (7, 3, aclInfo
        // 1) and (7, 3, aclInfo 0) leave {{7=3}=0}.
        HashMap<HashMap<Long, Integer>, Integer> table2 = new HashMap<HashMap<Long, Integer>, Integer>();

        String[] projection = {
                "entryId",
                "componentName",
                "aplId",
                "aclInfo"
        };

        Cursor cursor = null;
        try {
            // No selection and no sort order, so every row is read, in the order the provider
            // returns them.
            cursor = mContext.getContentResolver().query(
                    ApplicationACLContentProvider.ACLINFO_CONTENT_URI_WIM, // URI
                    projection, // projection
                    null, // selection
                    null, // selection args
                    null); // sort order
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Convert the element value in the table (table1) of an application ID and component name.
                    int aplId = cursor.getInt(cursor.getColumnIndex("aplId"));
                    String componentName = cursor.getString(cursor.getColumnIndex("componentName"));
                    table1.put(aplId, componentName);

                    // Convert the element value in the table (table2) of the ACL information.
                    long entryId = cursor.getLong(cursor.getColumnIndex("entryId"));
                    int aclInfo = cursor.getInt(cursor.getColumnIndex("aclInfo"));
                    HashMap<Long, Integer> table2key = new HashMap<Long, Integer>();
                    table2key.put(entryId,aplId);
                    table2.put(table2key,aclInfo);
                }
                // Set the value in the table (table1、table2).
                extInfoMap.put(table1,table2);
            } else {
                // A null cursor is treated the same as a failed query.
                extInfoMap = null;
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "queryDbInfo. " + e.toString());
            // Either caught exception discards rows already read and reports failure to run.
            extInfoMap = null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "queryDbInfo. " + e.toString());
            extInfoMap = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return extInfoMap;
    }

    /**
     * Create a file
     * @param extInfoMap Extended information in the DB
     * @return true:success false:fail
     */
    private boolean createFile(HashMap<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>> extInfoMap) {
        // The lock is taken only when the HDD is ready; from the try onward, the finally block
        // releases it on every exit, including the early return for a rejected path.
        boolean ret = true;

        // lock
        if (!checkHddReady() || !HddAccess.PERSONALIZATION_ACL.start()) {
            // lock fail
            return false;
        }

        PrintWriter pw = null;
        String path = null;
        try {
            // Set the file path
            path = MOUNT_FILE_PATH + BACKUP_FILE_PATH + "/" + mEventData.getRequestId() + ".csv";
            if (!isInsideBackupDir(path)) {
                Log.e(TAG, "createFile. invalid path:" + path);
                return false;
            }
            File file = new File("/" + path);

            // Create a folder
            if (!file.exists()) {
                // Only the parent directory is created; its result is just logged, and a real
                // failure shows up when FileWriter opens the file.
                boolean result = file.getParentFile().mkdirs();
                Log.i(TAG, "createFile　mkdir:" + result
                        + " path:" + path);
            }

            // Initialize the output line
            int intOutLineInit = 0;
            int intAplInfo = 0;
            int intAclList = 0;
            int intAclInfo = 0;
            int intOutLine = 0;
            Iterator<Map.Entry<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>>> extInfoIt = extInfoMap
                    .entrySet().iterator();
            while (extInfoIt.hasNext()) {
                Map.Entry<SparseArray<String>, HashMap<HashMap<Long, Integer>, Integer>> entry = extInfoIt
                        .next();
                // extInfoMap holds one entry, so this loop runs once and takes the sizes of table1
                // and table2.
                intAplInfo = entry.getKey().size();
                intAclList = entry.getValue().size();
            }

            if (mAclInfo != null) {
                intAclInfo = mAclInfo.size();
            }

            // Get the length of the output file lines.
            intOutLine = intOutLineInit + intAplInfo + intAclList
                    + intAclInfo;

            Log.i(TAG, "createFile line APL_TABLE_INFO:" + intAplInfo
                    + " ACL_TABLE_INFO:" + intAclList
                    + " ACL_INFO:" + intAclInfo);

            // Output to file
            FileWriter fw = new FileWriter(path, false);
            pw = new PrintWriter(new BufferedWriter(fw));
            {
                // line : EXTINFO
                pw.println("EXTINFO," + intOutLine);

                // line : APL_TABLE_INFO
                Iterator<SparseArray<String>> aplArrayIt = extInfoMap.keySet().iterator();
                while(aplArrayIt.hasNext()){
                    SparseArray<String> aplArray = aplArrayIt.next();
                    for(int i = 0; i < aplArray.size(); ++i){
                        // Each body line starts with a comma, leaving the first CSV field empty
                        // below the header, e.g. ',APL_TABLE_INFO,3,name'.
                        pw.println(",APL_TABLE_INFO,"
                                +  aplArray.keyAt(i)+ ","
                                +  aplArray.valueAt(i));
                    }
                }

                // line : ACL_TABLE_INFO
                Iterator<HashMap<HashMap<Long, Integer>, Integer>> aclListIt =
                        extInfoMap.values().iterator();
                while(aclListIt.hasNext()){
                    HashMap<HashMap<Long, Integer>, Integer> entry = aclListIt.next();
                    Iterator<Map.Entry<HashMap<Long, Integer>, Integer>> extRecordIt =
                            entry.entrySet().iterator();
                    while(extRecordIt.hasNext()){
                        Map.Entry<HashMap<Long, Integer>, Integer> recordEntry =
                                extRecordIt.next();
                        Iterator<Map.Entry<Long, Integer>> table2It = recordEntry.getKey().entrySet().iterator();
                        // Each key map holds one entry, so one ACL_TABLE_INFO pair is printed and
                        // the println below ends the line with the aclInfo value, e.g.
                        // ',ACL_TABLE_INFO,7,3,1'.
                        while(table2It.hasNext()){
                            Map.Entry<Long, Integer> detail = table2It
                                    .next();
                            pw.print(",ACL_TABLE_INFO,"
                                    + String.valueOf(detail.getKey()) + ","
                                    + String.valueOf(detail.getValue()));
                        }
                        pw.println(","
                                + String.valueOf(recordEntry.getValue()));
                    }
                }

                // line : ACL_INFO
                if (mAclInfo != null) {
                    Iterator<Map.Entry<String, HashMap<String, String>>> aclInfoIt = mAclInfo
                            .entrySet().iterator();
                    while (aclInfoIt.hasNext()) {
                        Map.Entry<String, HashMap<String, String>> entry = aclInfoIt
                                .next();
                        // A missing ACL_SETTING or DEFAULT_USABLE key prints as 'null'; a null
                        // inner map throws NullPointerException, which is caught below as a
                        // failure.
                        pw.println(",ACL_INFO," + entry.getKey() + ","
                                + entry.getValue().get("ACL_SETTING")
                                + ","
                                + entry.getValue().get("DEFAULT_USABLE"));
                    }
                }
            }
            // PrintWriter keeps write errors to itself: a file not fully written is a failure
            ret = !pw.checkError();
        } catch (IOException e) {
            Log.e(TAG, "createFile. " + e.toString());
            ret = false;
        } catch (NullPointerException e) {
            // Null dereferences inside the block, such as a null request object or a null ACL_INFO
            // value map, end as false after the lock is released.
            Log.e(TAG, "createFile. " + e.toString());
            ret = false;
        } finally {
            if (pw != null) {
                // Closing before the unlock flushes and closes the file before another holder of
                // the lock can read or delete it.
                pw.close();
            }

            // Unlock
            HddAccess.PERSONALIZATION_ACL.end();
        }
        return ret;
    }

    /**
     * Both paths are made canonical, which removes '..' segments and follows symbolic links, with
     * relative paths resolved against the working directory. Adding the separator rejects the
     * backup directory itself and sibling names sharing its prefix: a requestId of '../x' resolves
     * outside the base and fails, while 'abc' gives base/abc.csv and passes. A thrown IOException
     * is caught in createFile as a failure.
     */
    private static boolean isInsideBackupDir(String path) throws IOException {
        String base = new File(MOUNT_FILE_PATH + BACKUP_FILE_PATH).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Reports success with the path under the mount point, BACKUP_FILE_PATH plus '/abc.csv' for
     * requestId 'abc'; a failed post is only logged and endTask still runs.
     */
    private void postExtinfoGetAllResult() {
        Log.i(TAG,"postExtinfoGetAllResult");

        try {
            mSmartSdkClient.postExtinfoGetAllResult(mEventData.getRequestId(), true, null, BACKUP_FILE_PATH + "/" + mEventData.getRequestId() + ".csv");
        } catch (IOException e) {
            Log.w(TAG, "postExtinfoGetAllResult. " + e.toString());
        } finally {
            // Finish the execution request of the thread performed by the parent thread.
            endTask();
        }
    }

    private void postExtinfoGetAllResultFalse() {
        Log.i(TAG,"postExtinfoGetAllResultFalse");

        try {
            // Reason 'other' with no path covers both a failed query and a failed file creation.
            mSmartSdkClient.postExtinfoGetAllResult(mEventData.getRequestId(), false, "other", null);
        } catch (IOException e) {
            Log.w(TAG, "postExtinfoGetAllResultFalse. " + e.toString());
        } finally {
            // Finish the execution request of the thread performed by the parent thread.
            endTask();
        }
    }

    private void postExtinfoGetAllResultCancel() {
        Log.i(TAG,"postExtinfoGetAllResultCancel");

        try {
            // Reason 'cancel' tells a requested stop apart from an error.
            mSmartSdkClient.postExtinfoGetAllResult(mEventData.getRequestId(), false, "cancel", null);
        } catch (IOException e) {
            Log.w(TAG, "postExtinfoGetAllResultCancel. " + e.toString());
        } finally {
            // Finish the execution request of the thread performed by the parent thread.
            endTask();
        }
    }

    /**
     * Run when the thread receives the cancellation request.
     */
    public void setCancel() {
        Log.i(TAG,"setCancel");

        // Only sets the flag; run reads it once, so it has an effect only if set before the query
        // finishes.
        mIsCancel = true;
    }

    private void endTask() {
        // Runs on the Handler's Looper thread; clearing the field after endTask means this object
        // no longer holds the task once it has been told.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGetAllExtEventTask.endTask();
                mGetAllExtEventTask = null;
            }
        });
    }

    /**
     * Check whether the PS-works to access available.
     * @return true:readable , false:not reachable
     */
    private boolean checkHddReady() {
        // Waits at most once, for up to 3000 ms, then reads the status again; any value other than
        // READY, including one still pending after the wait, counts as not reachable.
        boolean isHddAccess = false;
        // Check HDD is ready. (wait to start up)
        if (HddStatus.getInstance().isHddReady() != HddStatus.eIsHddReady.READY) {
            // Wait 3 seconds until enabled HDD.
            HddStatus.getInstance().waitHddStatusReady(mContext, 3000L);
        }
        switch (HddStatus.getInstance().isHddReady()) {
        case READY:
            isHddAccess = true;
            break;
        default:
            isHddAccess = false;
            break;
        }
        return isHddAccess;
    }
}
