/*
 * Handles one request to collect all extension information. start registers a receiver for the ACL
 * list result and then broadcasts a GET_ACL_LIST request tagged with the event's request ID. When
 * a result with the same request ID arrives, the receiver unregisters itself. It then starts a
 * GetAllExtEventThread with the received ACL map, or, if the task was cancelled or the map has the
 * wrong type, posts a failed result through SmartSdkClient on a worker thread and ends the task.
 * setCancel is forwarded to the thread once the thread exists.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velralio.advop.personalization.Manifest;
import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookGetAllExinfoData;

public class GetAllExtEventTask {
    private static final String TAG = "PS:ACL:GAEET";

    /**
     * 全拡張情報取得イベント取得ACL情報
     */
    /**
     * ACL リスト取得 アクション文字列
     */
    public static final String ACTION_GET_ACL_LIST = "jp.co.velralio.advop.auth.GET_ACL_LIST";
    /**
     * ACL リスト取得結果 アクション文字列
     */
    public static final String ACTION_GET_ACL_LIST_RESULT = "jp.co.velralio.advop.auth.GET_ACL_LIST_RESULT";
    /**
     * リクエストID Intent のキー文字列
     */
    private static final String EXTRA_REQUEST_ID = "REQUEST_ID";
    /**
     * ACL情報 Intent のキー文字列
     */
    private static final String EXTRA_ACL_INFO = "ACL_INFO";
    /**
     * ACL設定 Map のキー文字列
     */
    public static final String KEY_ACL_SETTING = "ACL_SETTING";
    /**
     * デフォルト使用可否 Map のキー文字列
     */
    public static final String KEY_DEFAULT_USABLE = "DEFAULT_USABLE";

    /**
     * Used to register the receiver, send the request and unregister, so this context must stay
     * valid until the result arrives.
     */
    private Context mContext;
    /**
     * ブロードキャスト受信クラスオブジェクト
     */
    private BroadcastReceiver mAppAclEventTaskReceiver = null;
    /**
     * AppAclEventService
     */
    private AppAclEventService mAppAclEventService;

    /**
     * イベント取得クラスオブジェクト
     */
    private GetAllExtEventThread mGetAllExtEventThread = null;

    /**
     * イベントデータ
     */
    private AddressBookGetAllExinfoData mEventData;

    /**
     * SmartSdkのAPIへのアクセス機能を提供するオブジェクト
     */
    private SmartSdkClient mSmartSdkClient;

    /**
     * キャンセルフラグ
     */
    private boolean mIsCancel = false;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param eventData イベントデータ
     * @param service AppAclEventService
     */
    public GetAllExtEventTask(Context context, AddressBookGetAllExinfoData eventData, AppAclEventService service) {
        mContext = context;
        mEventData = eventData;
        mAppAclEventService = service;
    }

    /**
     * 全拡張情報取得イベント取得タスク開始。<BR>
     * 以下の処理を実施する。<BR>
     * ・ACLリスト取得
     */
    public void start() {
        Log.i(TAG, "GetAllExtEventTask start");
        // The receiver is registered before the broadcast goes out, so a fast reply is not lost.
        registerReceiver();
        sendGetAclList();
    }

    /**
     * 本クラス用のフィルタと受信ブロードキャストクラスを登録する。<BR>
     */
    private void registerReceiver() {
        // A second call while a receiver is registered does nothing, so only one receiver is ever
        // registered.
        if (mAppAclEventTaskReceiver == null) {
            // インスタンス生成
            mAppAclEventTaskReceiver = new AppAclEventTaskReceiver();

            // フィルタの作成と設定
            IntentFilter filter = new IntentFilter();
            // The registration below admits only senders that hold TREAT_PERSONALIZED_DATA.
            filter.addAction(ACTION_GET_ACL_LIST_RESULT);

            // 登録 (送信元は権限を持つものに限る)
            mContext.registerReceiver(mAppAclEventTaskReceiver, filter,
                    Manifest.permission.TREAT_PERSONALIZED_DATA, null);
        }
    }

    /**
     * 本クラス用のフィルタと受信ブロードキャストクラスを解除する。<BR>
     */
    private void unregisterReceiver() {
        // Clearing the field makes a second call do nothing.
        if (mAppAclEventTaskReceiver != null) {
            // 登録解除
            mContext.unregisterReceiver(mAppAclEventTaskReceiver);

            // インスタンス解放
            mAppAclEventTaskReceiver = null;
        }
    }

    /**
     * ACLリスト取得を依頼する。
     */
    private void sendGetAclList() {
        // The reply is matched to this task only through the request ID placed here.
        Intent newIntent = new Intent(ACTION_GET_ACL_LIST);

        // リクエストID設定
        newIntent.putExtra(EXTRA_REQUEST_ID, mEventData.getRequestId());
        mContext.sendBroadcast(newIntent);
        Log.i(TAG, "send GET_ACL_LIST REQUEST_ID:" + mEventData.getRequestId());
    }

    /**
     * イベント取得処理のキャンセルを設定する。
     */
    public void setCancel() {
        // The flag is set before forwarding, so a result received later still sees the cancel; if
        // the thread has not been created yet, only the flag is set and the receiver answers with
        // a cancel result.
        Log.i(TAG, "setCancel mGetAllExtEventThread:" + mGetAllExtEventThread);
        /**
         * キャンセルフラグをONにする
         */
        mIsCancel = true;
        /**
         * GetAllExtEventThreadがイベント取得処理を行っていたら、キャンセル要求する
         */
        if (mGetAllExtEventThread != null) {
            mGetAllExtEventThread.setCancel();
        }
    }

    /**
     * タスクを終了する。
     */
    public void endTask() {
        // Hands the request ID back to the service so it can drop this task, then releases the
        // service reference.
        mAppAclEventService.endGetAllExtEventTask(mEventData.getRequestId());
        mAppAclEventService = null;
    }

    /**
     * An inner class, so it can read the enclosing task's event data and cancel flag and call its
     * endTask.
     */
    class AppAclEventTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intentの取得
            String action = intent.getAction();

            // ACLリスト取得結果
            if (ACTION_GET_ACL_LIST_RESULT.equals(action)) {
                // ACLリスト取得結果通知イベント受信
                receiveGetAclListResult(context, intent);
            }
        }

        /**
         * ACLリスト取得結果通知イベント受信。<BR>
         * ACLリスト取得結果が成功の場合、以下の処理を実施する。<BR>
         * ・ACLリストの検証<BR>
         * ・関連拡張ライブラリ情報取得スレッド開始<BR>
         * @param context コンテキスト
         * @param intent インテント
         */
        private void receiveGetAclListResult(Context context, Intent intent) {
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            Log.i(TAG, "onRcv GET_ACL_LIST_RESULT REQUEST_ID:" + requestId);
            // A result for another request returns before the try block, so its finally does not
            // run and the receiver stays registered, waiting for its own ID; TextUtils.equals
            // treats two nulls as equal.
            if (!TextUtils.equals(requestId, mEventData.getRequestId())) {
                // リクエストID不一致ログ (他のリクエストの結果は受信を続ける)
                Log.w(TAG, "receiveGetAclListResult. requestID is different");
                return;
            }
            try {
                // If a cancel came before the list arrived, a cancel result is posted and the
                // thread is never started.
                if (mIsCancel) {
                    // イベント結果返却失敗とする
                    postExtinfoGetAllResultCancel();
                    return;
                }

                // Generics are erased, so the cast only checks that the extra is a HashMap; a
                // value of another type throws the ClassCastException caught below, while wrong
                // inner types are not detected here.
                @SuppressWarnings("unchecked")
                HashMap<String, HashMap<String, String>> aclInfo = (HashMap<String, HashMap<String, String>>) intent
                .getSerializableExtra(EXTRA_ACL_INFO);
                // A missing list is only logged; the thread is still started, with null.
                if (aclInfo == null) {
                    // ACLリストがnull
                    Log.w(TAG, "receiveGetAclListResult. aclList is null");
                }
                // Stored in the field so that setCancel can forward a later cancel to the running
                // thread.
                mGetAllExtEventThread =
                        new GetAllExtEventThread(mContext, mEventData, aclInfo, GetAllExtEventTask.this);
                mGetAllExtEventThread.start();
            } catch (ClassCastException e) {
                Log.w(TAG, "receiveGetAclListResult. " + e.toString());
                // イベント結果返却失敗とする
                postExtinfoGetAllResultFalse();
            } finally {
                // Runs on every path past the request ID check, so the receiver handles at most
                // one matching result.
                unregisterReceiver();
            }
        }

        /**
         * 返却するイベント結果データを生成、イベント結果返却APIにより返却
         */
        private void postExtinfoGetAllResultFalse() {
            Log.i(TAG, "postExtinfoGetAllResultFalse");
            // A new single-thread executor runs the post and endTask away from the receiver's
            // thread; onReceive returns without waiting for them.
            ExecutorService es = Executors.newSingleThreadExecutor();
            Future<?> result = es.submit(new Runnable() {
                @Override
                public void run() {
                    mSmartSdkClient = new SmartSdkClient(null);
                    try {
                        // Reports failure with the reason text other and no data.
                        mSmartSdkClient.postExtinfoGetAllResult(
                                            mEventData.getRequestId(), false, "other", null);
                    } catch (IOException exe) {
                        Log.w(TAG, "postExtinfoGetAllResultFalse." + exe.toString());
                    } finally {
                        // Placed in finally so the service learns that the task ended even when
                        // the post throws IOException.
                        endTask();
                    }
                }
            });
            // shutdown lets the submitted task finish, after which the executor's thread ends, so
            // no executor is left running.
            es.shutdown();
            // Logs the Future object itself, not the outcome of the post.
            Log.d(TAG, "postExtinfoGetAllResultFalse result:" + result);
        }

        /**
         * Cancel時に返却するイベント結果データを生成、イベント結果返却APIにより返却
         */
        private void postExtinfoGetAllResultCancel() {
            Log.i(TAG, "postExtinfoGetAllResultCancel");
            ExecutorService es = Executors.newSingleThreadExecutor();
            Future<?> result = es.submit(new Runnable() {
                @Override
                public void run() {
                    mSmartSdkClient = new SmartSdkClient(null);
                    try {
                        // The same post as the failure case, except that the reason text is
                        // cancel.
                        mSmartSdkClient.postExtinfoGetAllResult(
                                            mEventData.getRequestId(), false, "cancel", null);
                    } catch (IOException exe) {
                        Log.w(TAG, "postExtinfoGetAllResultFalse." + exe.toString());
                    } finally {
                        endTask();
                    }
                }
            });
            es.shutdown();
            Log.d(TAG, "postExtinfoGetAllResultCancel result:" + result);
        }
    }
}
