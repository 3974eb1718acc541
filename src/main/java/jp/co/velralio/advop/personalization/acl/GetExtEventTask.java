/*
 * Starts one ACL list request for an extended-information query and routes its answer. start
 * registers a permission-guarded receiver, then broadcasts GET_ACL_LIST with the request id and an
 * optional language tag converted from the numeric WebAPI language code. The receiver ignores
 * results carrying another request id; the first matching result either starts a GetExtEventThread
 * with the returned ACL map or reports failure to the server, and in both cases unregisters the
 * receiver.
 */
package jp.co.velralio.advop.personalization.acl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velralio.advop.personalization.Manifest;
import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookGetExtInfoData;

/**
 * It is a EventHandler class that get ACL information.
 */
public class GetExtEventTask {

    private static final String TAG = "PS:ACL:GEET";

    // Action.
    public static final String ACTION_GET_ACL_LIST = "jp.co.velralio.advop.auth.GET_ACL_LIST";
    /**
     * Replies are matched to their request by the REQUEST_ID extra, since any permitted sender may
     * broadcast this action.
     */
    public static final String ACTION_GET_ACL_LIST_RESULT = "jp.co.velralio.advop.auth.GET_ACL_LIST_RESULT";

    // Extra.
    private static final String EXTRA_REQUEST_ID = "REQUEST_ID";
    private static final String EXTRA_REQUEST_ACTIBITY_NAME = "REQUEST_ACTIBITY_NAME";
    private static final String EXTRA_LANGUAGE = "LANGUAGE";
    private static final String EXTRA_ACL_INFO = "ACL_INFO";

    private Context mContext = null;
    private AddressBookGetExtInfoData mEventData;
    /**
     * Non-null only while a result is awaited; registerReceiver and unregisterReceiver test it to
     * avoid registering or unregistering twice.
     */
    private BroadcastReceiver mAppAclEventTaskReceiver = null;

    // Language conversion table
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> mConvLang = new HashMap<Integer, String>() {
        // The anonymous HashMap subclass is Serializable, so it declares its own version id.
        private static final long serialVersionUID = 1L;
        {
            this.put(0, null);
            this.put(1, "ja");
            this.put(2, "en_GB");
            this.put(3, "en");
            this.put(4, "fr");
            this.put(5, "de");
            this.put(6, "it");
            this.put(7, "es");
            this.put(8, "nl");
            this.put(9, "nb");
            this.put(10, "da");
            this.put(11, "sv");
            this.put(12, "pl");
            this.put(13, "pt");
            this.put(14, "hu");
            this.put(15, "cs");
            this.put(16, "fi");
            this.put(17, "zh_CN");
            this.put(18, "zh_TW");
            this.put(19, "th");
            this.put(20, "ru");
            this.put(21, "iw");
            this.put(22, "ar");
            this.put(23, "el");
            this.put(24, "ko");
            this.put(25, "ca");
            this.put(26, "tr");
            this.put(27, "pt_BR");
        }
    };

    // WebAPI
    private SmartSdkClient mSmartSdkClient;

    /**
     * Constructor of GetExtEventTask
     * @param context Context
     * @param eventData Request information
     */
    public GetExtEventTask(Context context, AddressBookGetExtInfoData eventData) {
        // mSmartSdkClient is not set here; postExtInfoResultFalse creates it only when a failure
        // must be reported.
        mContext = context;
        mEventData = eventData;
    }

    /**
     * Starts the acquisition process of extended information.
     */
    public void start() {
        Log.i(TAG, "GetExtEventTask start");
        // The receiver is registered before the broadcast so that an immediate reply is not
        // missed.
        registerReceiver();
        sendGetAclList();
    }

    private void sendGetAclList() {
        // Convert the language obtained from WebAPI to Locale.
        int intLang = mEventData.getLang();
        // A code of 3 gives 'en'; a code of 0 gives null.
        String langTag = mConvLang.get(intLang);

        // Send ACL list acquisition request
        Intent intent = new Intent(ACTION_GET_ACL_LIST);
        intent.putExtra(EXTRA_REQUEST_ID, mEventData.getRequestId());
        intent.putExtra(EXTRA_REQUEST_ACTIBITY_NAME, true);
        if (langTag != null) {
            intent.putExtra(EXTRA_LANGUAGE, langTag);
        }
        mContext.sendBroadcast(intent);
        Log.i(TAG, "send GET_ACL_LIST REQUEST_ID:"
                + mEventData.getRequestId() + " LANGUAGE:" + langTag);
    }

    private void registerReceiver() {
        // The null check keeps a second start from registering a second receiver.
        if (mAppAclEventTaskReceiver == null) {
            mAppAclEventTaskReceiver = new AppAclEventTaskReceiver();
            // Create an IntentFilter instance.
            IntentFilter filter = new IntentFilter();
            // Add an action to receive.
            filter.addAction(ACTION_GET_ACL_LIST_RESULT);
            // Register the receiver; only senders holding the permission reach it.
            mContext.registerReceiver(mAppAclEventTaskReceiver, filter,
                    Manifest.permission.TREAT_PERSONALIZED_DATA, null);
        }
    }

    private void unregisterReceiver() {
        if (mAppAclEventTaskReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which the null check and reset avoid.
            mContext.unregisterReceiver(mAppAclEventTaskReceiver);
            mAppAclEventTaskReceiver = null;
        }
    }

    /**
     * BroadcastReceiver class that receive communication with processing which obtain acl information.
     */
    class AppAclEventTaskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored; only GET_ACL_LIST_RESULT is in the filter.
            if (ACTION_GET_ACL_LIST_RESULT.equals(action)) {
                receiveGetAclListResult(context, intent);
            }
        }

        private void receiveGetAclListResult(Context context, Intent intent) {
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            Log.i(TAG, "onRcv GET_ACL_LIST_RESULT REQUEST_ID:" + requestId);
            // TextUtils.equals treats two nulls as equal, so a result without REQUEST_ID matches a
            // request whose id is null. This return comes before the try, so the receiver stays
            // registered for the right reply.
            if (!TextUtils.equals(requestId, mEventData.getRequestId())) {
                // another request's result: keep waiting for this one
                Log.w(TAG, "receiveGetAclListResult. requestID is different");
                return;
            }
            try {
                // The cast checks only that the extra is a HashMap; key and value types are not
                // checked here. A missing extra gives null, handled next.
                @SuppressWarnings("unchecked")
                HashMap<String, HashMap<String, String>> aclInfo =
                (HashMap<String, HashMap<String, String>>) intent.getSerializableExtra(EXTRA_ACL_INFO);

                if (aclInfo == null) {
                    // error
                    Log.w(TAG,"receiveGetAclListResult. aclList is null");

                    // Post the ACL acquisition error to server-side; exit the processing.
                    postExtInfoResultFalse();
                    return;
                }

                Log.i(TAG, "receiveGetAclListResult aclInfo:" + aclInfo);

                // Get ACL list OK
                queryAndRespondExtEvent(context, aclInfo);

            } catch (ClassCastException e) {
                // It is caught when the value of the parameter aclInfo is inadequate.
                Log.w(TAG, "receiveGetAclListResult. " + e.toString());

                // Post the ACL acquisition error to server-side; exit the processing.
                postExtInfoResultFalse();
            } finally {
                // Runs after every matching result, success or failure, so only one matching reply
                // is handled and later replies find no receiver.
                unregisterReceiver();
            }
        }

        private void queryAndRespondExtEvent(Context context, HashMap<String, HashMap<String, String>> aclInfo) {
            // Begin request processing of extended information acquisition.
            GetExtEventThread thread = new GetExtEventThread(context, mEventData, aclInfo);
            thread.start();
        }

        private void postExtInfoResultFalse() {
            Log.i(TAG, "postExtInfoGetResultFalse");
            // With a null scheduler onReceive runs on the main thread, so the network post goes to
            // a fresh single-thread executor instead.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<?> result = executor.submit(new Runnable() {
                @Override
                public void run() {
                    mSmartSdkClient = new SmartSdkClient(null);
                    try {
                        mSmartSdkClient.postExtInfoGetResult(mEventData.getRequestId(), null, false, "other");
                    } catch (IOException e) {
                        Log.w(TAG, "postExtInfoResultFalse." + e.toString());
                    }
                }
            });
            // shutdown lets the submitted post finish but accepts no more tasks, so the executor's
            // thread ends after it.
            executor.shutdown();
            // The Future is not awaited; this logs the Future object, not the post's outcome,
            // which appears only through the warning inside the runnable.
            Log.d(TAG,"postExtInfoResultFalse result:" + result);
        }
    }
}
