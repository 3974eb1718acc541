/*
 * Runs one request to replace the stored application ACL settings from a file. A background thread
 * recreates the ACL table, reads a comma-separated file from the HDD mount, and hands the parsed
 * rows to a handler task that broadcasts them as a SET_ACL_LIST request. The registered receiver
 * then waits for the SET_ACL_LIST_RESULT carrying the same request id. On success it starts
 * UpdateAllExtEventThread with the parsed rows and the returned ACL map. On failure, cancel or too
 * many busy replies it posts a false result through SmartSdkClient, unregisters the receiver and
 * calls endTask. mExtInfoList, mIsCancel and mRetryCount are shared by the reading thread, the
 * handler thread and the receiver.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velralio.advop.personalization.Manifest;
import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookUpdateAllExtinfoData;

public class UpdateAllExtEventTask {

	private static final String TAG = "PS:ACL:UAEET";
	private static final String DELETE_FILE_PATH = "mnt/hdd/jp.co.velralio.advop.personalization/restore";
	private static final String MOUNT_FILE_PATH = "/mnt/hdd/";
	private static final String ACTION_SET_ACL_LIST_RESULT = "jp.co.velralio.advop.auth.SET_ACL_LIST_RESULT";
	private static final String EXTRA_RESULT = "RESULT";
	private static final String EXTRA_REQUEST_ID = "REQUEST_ID";
	private static final String EXTRA_ACL_INFO = "ACL_INFO";
	private static final String EXTRA_INIT = "INIT";
	private static final String KEY_ACL_SETTING = "ACL_SETTING";
	private static final String KEY_DEFAULT_USABLE = "DEFAULT_USABLE";
	private static final String ACTION_SET_ACL_LIST = "jp.co.velralio.advop.auth.SET_ACL_LIST";
	private static final int RESULT_SUCCESS = 0;
	/**
	 * A SET_ACL_LIST_RESULT with this code makes the receiver resend the request, up to
	 * RETRY_COUNT times.
	 */
	private static final int RESULT_BUSY = 5;
	private static final int RETRY_COUNT = 5;
	/**
	 * Parsed file rows, one list of non-empty fields per line; it is null when the request has no
	 * file path and is overwritten by every SendSetAclListTask construction.
	 */
	ArrayList<ArrayList<String>> mExtInfoList;
	private Context mContext = null;
	/**
	 * Created in the field initializer, so it binds to the Looper of the thread that constructs
	 * this task; SendSetAclListTask runs there.
	 */
	private Handler mHandler = new Handler();
	private BroadcastReceiver mAppAclEventTaskReceiver = null;
	/**
	 * Counts resends after BUSY replies: with RETRY_COUNT 5, replies BUSY, BUSY, BUSY, BUSY, BUSY
	 * bring it to 5, and a sixth BUSY posts failure, so at most six broadcasts go out.
	 */
	private int mRetryCount = 0;
	/**
	 * Volatile because setCancel writes it from the caller's thread while the reading thread and
	 * the receiver read it.
	 */
	private volatile boolean mIsCancel = false;
	private AddressBookUpdateAllExtinfoData mEventData;
	private SmartSdkClient mSmartSdkClient;
	private AppAclEventService mAppAclEventService;
	private UpdateAllExtEventThread mUpdateAllExtEventThread = null;

	public UpdateAllExtEventTask(Context context, AddressBookUpdateAllExtinfoData eventData,
			AppAclEventService appAclEventService) {
		mContext = context;
		mEventData = eventData;
		mAppAclEventService = appAclEventService;
		mSmartSdkClient = new SmartSdkClient(null);
	}

	/**
	 * The receiver is registered before the thread starts, so it is already in place when the
	 * first broadcast goes out.
	 */
	public void start() {
		Log.i(TAG, "UpdateAllExtEventTask start");
		registerReceiver();
		new ClearDbAndReadFileThread().start();
	}

	private class ClearDbAndReadFileThread extends Thread {
		@Override
		public void run() {
			Log.i(TAG, "ClearDbAndReadFileThread start");
			// If the table could not be recreated, failure is reported and the file is never read.
			if (!clearDb()) {
				postExtinfoUpdateAllResultFalse();
			} else {
				// Without a file path an empty ACL map is broadcast, with mExtInfoList left null.
				if (mEventData.getFilePath().isEmpty()) {
					mHandler.post(new SendSetAclListTask(null));
				} else {
					ArrayList<ArrayList<String>> extInfoList = readExtinfoFile();
					// The restore directory is emptied whether reading succeeded or not.
					deleteFile();
					if (extInfoList == null) {
						postExtinfoUpdateAllResultFalse();
					} else {
						// Cancel is checked only here, after the slow table and file work, so a
						// cancel made during that work is still reported as "cancel".
						if (mIsCancel) {
							postExtinfoUpdateAllResultCancel();
						} else {
							mHandler.post(new SendSetAclListTask(extInfoList));
						}
					}
				}
			}
		}

		/**
		 * Returns false only for IllegalArgumentException or IllegalStateException from
		 * recreateTable; any other exception leaves this thread uncaught.
		 */
		private boolean clearDb(){
			boolean result = false;
			long start = System.currentTimeMillis();
			try {
				ApplicationACLManager.getInstance(mContext).recreateTable();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "clearDb. " + e.toString());
				return result;
			}catch (IllegalStateException e) {
				Log.e(TAG, "clearDb. " + e.toString());
				return result;
			}
			Log.i(TAG, "clearDB end time:" + (System.currentTimeMillis() - start));
			return true;
		}

		/**
		 * Returns null when the HDD is not ready, HDD access cannot start, the file is missing or
		 * a read fails. Otherwise it returns one row per line, and an empty file gives an empty
		 * list. Empty fields are dropped, so later fields shift left: "a,,b" becomes ["a","b"],
		 * and the fixed indexes used in SendSetAclListTask assume no gaps.
		 */
		private ArrayList<ArrayList<String>> readExtinfoFile() {
			ArrayList<ArrayList<String>> extInfoList = null;
			if (! checkHddReady()) {
				return null;
			}
			if (!HddAccess.PERSONALIZATION_ACL.start()) {
				return null;
			}
			extInfoList = new ArrayList<ArrayList<String>>();
			BufferedReader br = null;
			try {
				File file = new File(MOUNT_FILE_PATH + mEventData.getFilePath());
				file.list();
				FileReader fr = new FileReader(MOUNT_FILE_PATH + mEventData.getFilePath());
				br = new BufferedReader(fr);
				String line = null;
				// Each line is comma separated; empty fields are dropped
				while ((line = br.readLine()) != null) {
					String data[] = line.split(",");
					ArrayList<String> list = new ArrayList<String>();
					for (int i = 0; i < data.length; i++) {
						if (!data[i].isEmpty()) {
							list.add(data[i]);
						}
					}
					extInfoList.add(list);
				}
				Log.i(TAG, "readExtinfoFile complete");
			} catch (FileNotFoundException e) {
				Log.e(TAG, "readExtinfoFile. " + e.toString());
				return null;
			} catch (IOException e) {
				Log.e(TAG, "readExtinfoFile. " + e.toString());
				return null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						Log.e(TAG, "readExtinfoFile close. " + e.toString());
					}
				}
				// Runs in finally so every successful start() is paired with end(), even when the
				// file is missing.
				HddAccess.PERSONALIZATION_ACL.end();
			}
			return extInfoList;
		}

		/**
		 * Runs on the reading thread, so the network post stays off the main thread; the receiver
		 * is unregistered and the service told to end even if the post throws.
		 */
		private void postExtinfoUpdateAllResultFalse() {
			Log.i(TAG, "postExtinfoUpdateAllResultFalse");
			try {
				mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(), false,
						"other");
			} catch (IOException e) {
				Log.w(TAG, "postExtinfoGetAllResultFalse. " + e.toString());
			} finally {
				unregisterReceiver();
				endTask();
			}
		}

		private void postExtinfoUpdateAllResultCancel() {
			Log.i(TAG, "postExtinfoUpdateAllResultFalse");
			try {
				mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(), false,
						"cancel");
			} catch (IOException e) {
				Log.w(TAG, "postExtinfoGetAllResultFalse. " + e.toString());
			} finally {
				unregisterReceiver();
				endTask();
			}
		}

		/**
		 * Deletes every entry directly inside the restore directory; File.delete returns false for
		 * a non-empty subdirectory, which is only logged. listFiles gives null when the path is
		 * not a readable directory, and end() still pairs with start() then.
		 */
		private void deleteFile() {
			if (!checkHddReady()) {
				return;
			}
			if (!HddAccess.PERSONALIZATION_ACL.start()) {
				return;
			}

			File pFile = new File(DELETE_FILE_PATH);
			File[] files = pFile.listFiles();
			if (files == null) {
				HddAccess.PERSONALIZATION_ACL.end();
				return;
			}
			boolean result = false;
			for (File file : files) {
				if (file.exists()) {
					result = file.delete();
					Log.i(TAG, "deleteFile file:" + file.getName() + " result:" + result);
				}
			}
			HddAccess.PERSONALIZATION_ACL.end();
		}

		/**
		 * Waits up to 3000 ms only when the HDD is not already READY, then checks again; any state
		 * other than READY yields false.
		 */
		private boolean checkHddReady() {
			boolean result = false;
			if (HddStatus.getInstance().isHddReady() != HddStatus.eIsHddReady.READY) {
				HddStatus.getInstance().waitHddStatusReady(mContext, 3000L);
			}
			HddStatus.eIsHddReady isHddReady = HddStatus.getInstance().isHddReady();
			switch (isHddReady) {
			case READY:
				result = true;
				break;
			default:
				break;
			}
			return result;
		}
	}

	/**
	 * The constructor stores the list in the outer mExtInfoList rather than in its own field, so
	 * retries and UpdateAllExtEventThread use the last list passed in.
	 */
	private class SendSetAclListTask implements Runnable {

		private SendSetAclListTask(ArrayList<ArrayList<String>> extInfoList) {
			mExtInfoList = extInfoList;
		}

		@Override
		public void run() {
			// Maps each component name to its ACL_SETTING and, when present, DEFAULT_USABLE.
			HashMap<String, HashMap<String, String>> aclInfo = new HashMap<String, HashMap<String, String>>();
			if (mExtInfoList != null) {
				for (int i = 0; i < mExtInfoList.size(); i++) {
					// A row too short for an index throws IndexOutOfBoundsException and is skipped
					// without a log.
					try {
						ArrayList<String> extInfo = mExtInfoList.get(i);
						String key = extInfo.get(ExtInfoConstants.KEY_INDEX);
						// Only rows whose key field equals "ACL_INFO" contribute; all other rows
						// are ignored here.
						if (EXTRA_ACL_INFO.equals(key)) {
							String componentName = extInfo.get(ExtInfoConstants.ACL_INFO_COMPONENT_NAME_INDEX);
							HashMap<String, String> aplInfo = new HashMap<String, String>();
							String aclSetting = extInfo.get(ExtInfoConstants.ACL_SETTING_INDEX);
							aplInfo.put(KEY_ACL_SETTING, aclSetting);
							// DEFAULT_USABLE is added only when the row has exactly that many
							// fields.
							if (extInfo.size() == ExtInfoConstants.ACL_INFO_DEFAULT_USABLE_SIZE) {
								String defaultUsable = extInfo.get(ExtInfoConstants.DEFAULT_USABLE_INDEX);
								aplInfo.put(KEY_DEFAULT_USABLE, defaultUsable);
							}

							Log.i(TAG, "SendSetAclListTask componentName:" + componentName
									+ " aclSetting:" + aclSetting);
							// When a component name appears twice, the later row replaces the
							// earlier one.
							aclInfo.put(componentName, aplInfo);
						}
					} catch (IndexOutOfBoundsException e) {
					}
				}
			}
			Intent intent = new Intent(ACTION_SET_ACL_LIST);
			intent.putExtra(EXTRA_REQUEST_ID, mEventData.getRequestId());
			intent.putExtra(EXTRA_ACL_INFO, aclInfo);
			intent.putExtra(EXTRA_INIT, true);
			mContext.sendBroadcast(intent);
			Log.i(TAG, "send SET_ACL_LIST REQUEST_ID:" + mEventData.getRequestId());
		}
	}

	class AppAclEventTaskReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_SET_ACL_LIST_RESULT.equals(action)) {
				receiveSetAclListResult(context,intent);
			}
		}

		private void receiveSetAclListResult(Context context,Intent intent) {
			String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
			// A reply without RESULT reads as -1, which falls into the failure branch.
			int result = intent.getIntExtra(EXTRA_RESULT, -1);
			try{
				HashMap<String, HashMap<String, String>> aclInfo = (HashMap<String, HashMap<String, String>>)intent.getSerializableExtra(EXTRA_ACL_INFO);
				Log.i(TAG, "onRcv SET_ACL_LIST_RESULT REQUEST_ID:" + requestId + " RESULT:" + result);
				// Cancel is checked before the request id, so any result broadcast received after
				// cancel ends this task.
				if (mIsCancel){
					postExtinfoUpdateAllResultCancel();
					return;
				}
				if (!TextUtils.equals(requestId, mEventData.getRequestId())) {
					// another request's result: keep waiting for this one
					Log.w(TAG, "receiveSeatAclListResult. requestID is different");
					return;
				}
				// The ACL manager's cancel flag is cleared before the thread starts. The receiver
				// is dropped, and endTask is not called here; this task is passed to the thread
				// instead.
				if (result == RESULT_SUCCESS) {
					ApplicationACLManager.getInstance(mContext).setCancel(false);
					mUpdateAllExtEventThread = new UpdateAllExtEventThread(mContext, mEventData, mExtInfoList,
							UpdateAllExtEventTask.this, aclInfo);
					mUpdateAllExtEventThread.start();
					unregisterReceiver();
				} else if (result == RESULT_BUSY) {
					if (mRetryCount < RETRY_COUNT) {
						mHandler.post(new SendSetAclListTask(mExtInfoList));
						mRetryCount++;
					} else {
						postExtinfoUpdateAllResultFalse();
					}
				} else {
					postExtinfoUpdateAllResultFalse();
				}
			}catch (ClassCastException e){
				Log.w(TAG, "receiveSetAclListResult." + e.toString());
				postExtinfoUpdateAllResultFalse();
			}
		}

		/**
		 * onReceive runs on the main thread, so the network post goes to a one-off single-thread
		 * executor. shutdown lets that one task finish and then ends the executor, and the Future
		 * is only logged, never awaited.
		 */
		private void postExtinfoUpdateAllResultFalse() {
			Log.i(TAG, "postExtinfoUpdateAllResultFalse");
			ExecutorService threadPool = Executors.newSingleThreadExecutor();
			Future<?> future = threadPool.submit(new Runnable() {
				@Override
				public void run() {
					// Replaces the shared client before posting.
					mSmartSdkClient = new SmartSdkClient(null);
					try {
						mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(),
								false, "other");
					} catch (IOException e) {
						Log.w(TAG, "postExtinfoUpdateAllResultFalse." + e.toString());
					} finally {
						unregisterReceiver();
						endTask();
					}
				}
			});
			threadPool.shutdown();
			Log.d(TAG, "postExtinfoUpdateAllResultFalse result:" + future);
		}

		private void postExtinfoUpdateAllResultCancel() {
			Log.i(TAG, "postExtinfoUpdateAllResultFalse");
			ExecutorService threadPool = Executors.newSingleThreadExecutor();
			Future<?> future = threadPool.submit(new Runnable() {
				@Override
				public void run() {
					mSmartSdkClient = new SmartSdkClient(null);
					try {
						mSmartSdkClient.postExtinfoUpdateAllResult(mEventData.getRequestId(),
								false, "cancel");
					} catch (IOException e) {
						Log.w(TAG, "postExtinfoUpdateAllResultFalse." + e.toString());
					} finally {
						unregisterReceiver();
						endTask();
					}
				}
			});
			threadPool.shutdown();
			Log.d(TAG, "postExtinfoUpdateAllResultCancel result:" + future);
		}
	}

	/**
	 * The null check prevents a second registration; the permission admits only senders holding
	 * TREAT_PERSONALIZED_DATA.
	 */
	private void registerReceiver() {
		if (mAppAclEventTaskReceiver == null) {
			mAppAclEventTaskReceiver = new AppAclEventTaskReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_SET_ACL_LIST_RESULT);
			mContext.registerReceiver(mAppAclEventTaskReceiver, filter,
					Manifest.permission.TREAT_PERSONALIZED_DATA, null);
		}
	}

	/**
	 * The null check lets both the success and failure paths call this without unregistering
	 * twice.
	 */
	private void unregisterReceiver() {
		if (mAppAclEventTaskReceiver != null) {
			mContext.unregisterReceiver(mAppAclEventTaskReceiver);
			mAppAclEventTaskReceiver = null;
		}
	}

	/**
	 * Before the result thread exists, only the flag is set, and the reading thread or receiver
	 * acts on it; afterwards cancel is also forwarded to the thread.
	 */
	public void setCancel(){
		Log.i(TAG,"setCancel mUpdateAllExtEventThread:" + mUpdateAllExtEventThread);
		mIsCancel = true;
		if (mUpdateAllExtEventThread != null){
			mUpdateAllExtEventThread.setCancel();
		}
	}

	/**
	 * Notifies the owning service with this request id, then drops the reference to it.
	 */
	public void endTask() {
		mAppAclEventService.endUpdateAllExtEventTask(mEventData.getRequestId());
		mAppAclEventService = null;
	}
}
