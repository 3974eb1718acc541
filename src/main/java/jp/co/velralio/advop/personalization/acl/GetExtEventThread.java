/*
 * Runs on its own thread to answer an extended-info get request for one address-book entry and
 * posts the outcome through SmartSdkClient. run first resolves the requested entry ID with
 * isExistEntryId, then builds per-activity authority and required-function data with queryAclInfo,
 * and finally posts either a sorted success map or a failure with reason "other". Only activities
 * in the supplied ACL list that are not marked unlimited are looked up in the ACL content
 * provider. The success map is ordered by a numeric priority derived from each activity's
 * required-function string, then by display name.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookGetExtInfoData;

/**
 * Thread class for AddressBookGetExtInfo event.
 * 
 */
public class GetExtEventThread extends Thread {

    /** Debug tag */
    private static final String TAG = "PS:ACL:QART";

    /** Context */
    Context mContext = null;

    /** Event data(Parameter)*/
    AddressBookGetExtInfoData mEventData = null;

    /**  Key of activity */
    private static final String KEY_ACTIVITY_NAME = "ACTIVITY_NAME";

    /** Key of Authority **/
    public static final String KEY_AUTHORITY = "AUTHORITY";

    /** Key of display name */
    public static final String KEY_DIPLAY_NAME = "DISPLAY_NAME";

    /**
     * Key in each aclList value; the value "unlimited" makes queryAclInfo skip that activity
     * entirely.
     */
    private static final String KEY_ACL_SETTING = "ACL_SETTING";

    /**
     * Key under which the required-function string is stored in each result entry and later read
     * by the sort comparator.
     */
    private static final String KEY_FUNCTION = "FUNCTION";

    private static final String UNLIMITED = "unlimited";

    /**
     * Activities of this package carry a numeric suffix after '/' instead of manifest meta-data,
     * and the suffix selects their function from REQUIRED_FUNC_NAME.
     */
    private static final String LEGACY_PACKAGENAME = "jp.co.velralio.advop.legacyappmanager";

    /**
     * Meta-data key read from an installed application's manifest bundle to get its
     * required-function string.
     */
    private static final String METADATA_FUNC = "jp.co.velralio.advop.metadata.RequiredFunction";

    /**
     * Lower values sort earlier. limit_func_multi is added when a function string names several
     * known functions, and limit_func_none is used when none match.
     */
    private static final HashMap<String, Integer> mFunctionPriorityMap = new HashMap<String, Integer>(){{
        put("limit_func_multi", 1);
        put("limit_func_copy", 2);
        put("limit_func_fax", 4);
        put("limit_func_printer", 8);
        put("limit_func_scan", 16);
        put("limit_func_docbox", 32);
        put("limit_func_browser", 64);
        put("limit_func_sdkj", 128);
        put("limit_func_none", 256);
    }};

    /**
     * Keyed by component name in "package/activity" form; each value holds the ACTIVITY_NAME and
     * ACL_SETTING entries read by queryAclInfo.
     */
    HashMap<String, HashMap<String, String>> mAclList;

    /**
     * Indexed by the legacy activity suffix minus one, so suffix 1 gives copy and suffix 5 gives
     * scan.
     */
    private static final String[] REQUIRED_FUNC_NAME = {
        "limit_func_copy", "limit_func_docbox", "limit_func_printer", "limit_func_fax", "limit_func_scan"
    };

    private static final int FAX_KEY = 3;

    /**
     * Index produced by a legacy suffix of 10; it is remapped to FAX_KEY so it reports
     * limit_func_fax and stays inside REQUIRED_FUNC_NAME.
     */
    private static final int FAX_CONN_KEY = 9;

    /** Error of result of isExist */
    private static final String ERROR = "-1";

    /** Default entry id of ucs */
    private static final String DEFAULT_USER_ENTRY_ID_UCS = "4294967295";

    /** Default entry id of DB */
    private static final String DEFAULT_USER_ENTRY_ID_DB = "-2";

    private SmartSdkClient mSmartSdkClient;

    /**
     * Constructor<br>
     * <br>
     * [Parameters] <br>
     * context: Context<br>
     * eventData: Event data(Parameter)<br>
     * aclList: ACL info list<br>
     * <br>
     *
     * @param context
     *            Context
     * @param eventData
     *            Event data
     * @param aclList
     *            ACL info list
     */
    public GetExtEventThread(Context context, AddressBookGetExtInfoData eventData, HashMap<String, HashMap<String, String>> aclList) {
        mContext = context;
        mEventData = eventData;
        mAclList = aclList;
        mSmartSdkClient = new SmartSdkClient(null);
    }

    @Override
    public void run() {
        Log.i(TAG, "GetExtEventThread start");

        // Yields ERROR, the DB default "-2", or the request's own entry ID.
        String checkEntryId = isExistEntryId();

        if (ERROR.equals(checkEntryId)) {
            postExtInfoGetResultFalse();
            return;
        }

        // A null result means a provider query or a package lookup failed.
        HashMap<String, HashMap<String, String>> result = queryAclInfo(checkEntryId);

        if (result != null) {
            postExtInfoGetResult(result);
        } else {
            postExtInfoGetResultFalse();
        }
    }

    /**
     * If Specified EntryID exists, this method returns it. <br>
     * If not, or for the default UCS entry, returns the default DB entry ID. <br>
     * On error, returns ERROR. <br>
     *
     * @return corresponding entry ID.
     */
    private String isExistEntryId() {
        Log.i(TAG, "isExistEntryId entryID:" + mEventData.getEntryId());
        Cursor cursor = null;
        String result = ERROR;
        // The UCS default ID is mapped straight to the DB default, with no query.
        if (DEFAULT_USER_ENTRY_ID_UCS.equals(mEventData.getEntryId())) {
            result = DEFAULT_USER_ENTRY_ID_DB;
        } else {
            try {
                // Reads the entryId column of every row and scans the rows linearly for a match.
                cursor = mContext.getContentResolver().query(ApplicationACLContentProvider.ACLINFO_CONTENT_URI_WIM, new String[]{"entryId"}, null, null, null);
                if (cursor != null) {
                    // Once a cursor is obtained, a missing ID falls back to the DB default, so
                    // entry "42" with no row resolves to "-2" and gets the default user's ACLs.
                    result = DEFAULT_USER_ENTRY_ID_DB;
                    while (cursor.moveToNext()) {
                        long entryId = cursor.getLong(cursor.getColumnIndex("entryId"));
                        if (Long.parseLong(mEventData.getEntryId()) == entryId) {
                            result = mEventData.getEntryId();
                            break;
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "isExistEntryId. " + e.toString());
                result = ERROR;
            } catch (IllegalStateException e) {
                Log.w(TAG, "isExistEntryId. " + e.toString());
                result = ERROR;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return result;

    }

    /**
     * Query function.
     *
     * @param entryId
     *            entry ID
     * @return aclInfo query result information
     */
    private HashMap<String, HashMap<String, String>> queryAclInfo(String entryId) {
        Log.i(TAG, "queryAclInfo entryId:" + entryId);
        Cursor cursor = null;
        HashMap<String, HashMap<String, String>> resultList = new HashMap<String, HashMap<String, String>>();
        Iterator<Map.Entry<String, HashMap<String, String>>> itr = mAclList.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, HashMap<String, String>> entry = itr.next();
            HashMap<String, String> sub = new HashMap<String, String>();
            String activityName = entry.getKey();
            HashMap<String, String> aplInfomap = entry.getValue();
            // Unlimited activities are left out, so the result lists only restricted ones.
            if (UNLIMITED.equals(aplInfomap.get(KEY_ACL_SETTING))) {
                continue;
            }

            String[] projection = new String[]{
                "aclInfo"
            };

            String selection = "entryId= ? and componentName= ?";

            String[] selectionArgs = new String[]{
                    entryId, activityName
            };
            try {
                cursor = mContext.getContentResolver().query(ApplicationACLContentProvider.ACLINFO_CONTENT_URI_WIM, projection, selection, selectionArgs, null);

                // A null cursor abandons the loop and nulls the whole result, discarding entries
                // already gathered.
                if (cursor == null) {
                    resultList = null;
                    break;
                }

                // Every matching row writes into the same sub map, so with duplicate rows the last
                // row's aclInfo wins.
                while (cursor.moveToNext()) {
                    sub.put(KEY_AUTHORITY, String.valueOf(cursor.getInt(cursor.getColumnIndex("aclInfo"))));
                    sub.put(KEY_DIPLAY_NAME, aplInfomap.get(KEY_ACTIVITY_NAME));
                    // The component name must contain '/'; the package is the text before it.
                    String packageName = activityName.substring(0, activityName.indexOf('/'));
                    if (!LEGACY_PACKAGENAME.equals(packageName)) {
                        try {
                            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                                    packageName, PackageManager.GET_META_DATA);
                            Bundle bundle = ai.metaData;
                            if (bundle != null) {
                                // A missing meta-data key stores null, which the comparator treats
                                // like an empty function and sorts last.
                                String key = bundle.getString(METADATA_FUNC);
                                sub.put(KEY_FUNCTION, key);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w(TAG, "queryAclInfo. " + e.toString());
                            // One uninstalled package fails the whole request rather than skipping
                            // that activity.
                            resultList = null;
                            return resultList;
                        }
                    } else {
                        // For example ".../4" gives index 3 (limit_func_fax), and ".../10" gives
                        // 9, which is then remapped to 3.
                        int key = Integer.parseInt(activityName.substring(entry.getKey().indexOf('/') + 1)) - 1;
                        if (key == FAX_CONN_KEY) {
                            key = FAX_KEY;
                        }
                        sub.put(KEY_FUNCTION, REQUIRED_FUNC_NAME[key]);
                    }
                    // Only activities with at least one provider row appear in the result.
                    resultList.put(activityName, sub);
                }

            } catch (IllegalArgumentException e) {
                Log.w(TAG, "queryAclInfo. " + e.toString());
                resultList = null;
                break;
            } catch (IllegalStateException e) {
                Log.w(TAG, "queryAclInfo. " + e.toString());
                resultList = null;
                break;
            } finally {
                // Closing here releases each per-activity cursor, including on break and on the
                // early return.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return resultList;
    }

    private void postExtInfoGetResultFalse() {
        Log.i(TAG, "postExtInfoGetResultFalse");
        try {
            // A failure carries no map and the fixed reason "other".
            mSmartSdkClient.postExtInfoGetResult(mEventData.getRequestId(), null, false, "other");
        } catch (IOException e) {
            Log.w(TAG, "postExtInfoGetResultFalse. " + e.toString());
        }
    }

    private void postExtInfoGetResult(HashMap<String, HashMap<String, String>> resultList) {
        Log.i(TAG, "postExtInfoGetResult");
        try {
            // Sorting happens only here, on the success path.
            mSmartSdkClient.postExtInfoGetResult(mEventData.getRequestId(), sortAplAclMap(resultList), true, null);
        } catch (IOException e) {
            Log.w(TAG, "postExtInfoGetResult. " + e.toString());
        }
    }

    /**
     * Sort details of application which have ACL setting.
     *
     * @param resultMap
     *            The map that was gotten in queryAclInfo() method.
     * @return sorted map
     */
    private HashMap<String, HashMap<String, String>> sortAplAclMap(HashMap<String, HashMap<String, String>> resultMap) {

        // The entries are copied into a list because a HashMap has no order to sort.
        List<Map.Entry<String, HashMap<String, String>>> entry = new ArrayList<Map.Entry<String, HashMap<String, String>>>(resultMap.entrySet());

        Collections.sort(entry, new Comparator<Map.Entry<String, HashMap<String, String>>>() {
            @Override
            public int compare(Map.Entry<String, HashMap<String, String>> result1,
                    Map.Entry<String, HashMap<String, String>> result2) {
                String name1 = result1.getValue().get(KEY_DIPLAY_NAME);
                String function1 = result1.getValue().get(KEY_FUNCTION);
                String name2 = result2.getValue().get(KEY_DIPLAY_NAME);
                String function2 = result2.getValue().get(KEY_FUNCTION);
                // Entries without a function sort after all entries that have one; two such
                // entries compare by display name.
                if (function1 == null || function1.length() == 0) {
                    if (function2 == null || function2.length() == 0){
                        return name1.compareTo(name2);
                    }
                    return 1;
                } else {
                    if (function2 == null || function2.length() == 0) {
                        return -1;
                    }
                    if (function1.equals(function2)) {
                        return name1.compareTo(name2);
                    }
                    // The lower priority comes first; equal priorities with different strings fall
                    // back to display name.
                    if (getFunctionPriority(function1) > getFunctionPriority(function2)) {
                        return 1;
                    } else {
                       return getFunctionPriority(function1) < getFunctionPriority(function2) ? -1 : name1.compareTo(name2);
                    }

                }
            }
        });

        // A LinkedHashMap keeps the sorted order even though the declared return type is HashMap.
        HashMap<String, HashMap<String, String>> sortMap = new LinkedHashMap<String, HashMap<String, String>>();
        for (Map.Entry<String, HashMap<String, String>> s: entry) {
            sortMap.put(s.getKey(), s.getValue());
        }
        return sortMap;
    }

    /**
     * Splits the function string on '|' and ignores unknown names. The first known name sets the
     * value, and a later name with a different value adds limit_func_multi. For example,
     * "limit_func_scan|limit_func_copy" gives 16, then 1+2=3, and the reversed order gives 2, then
     * 2+1=3.
     */
    private int getFunctionPriority(String function) {
        int temp = 0;
        if (function == null) {
            temp = mFunctionPriorityMap.get("limit_func_none");
        } else {
            for (String function_name : function.split("\\|", 0)) {
                Integer value = mFunctionPriorityMap.get(function_name.trim());
                if (value != null) {
                    if (temp == 0) {
                        temp = value;
                    } else {
                        if (temp > value) {
                            temp = mFunctionPriorityMap.get("limit_func_multi")
                                    + value;
                        } else {
                            if (temp < value) {
                                temp += mFunctionPriorityMap.get("limit_func_multi");
                            }
                        }
                    }
                }
            }
        }
        // Covers strings with no known names, including an empty string, so they rank as
        // limit_func_none (256).
        if (temp == 0) {
            temp = mFunctionPriorityMap.get("limit_func_none");
        }
        return temp;
    }
}
