/*
 * Holds process-wide state on whether the application ACL feature is enabled and whether the
 * network is connected, and reports the ACL's existence to the server through SmartSdkClient once
 * both hold. Each notify method updates that state and then tries the post. The post runs on one
 * background thread, so callers never wait on the network and queued posts run in submission
 * order. A success flag stops network changes from posting again until notifyReboot clears it.
 */
package jp.co.velralio.advop.personalization.acl;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;

public class AplAclStatus{

	private static final String TAG = "PS:ACL:AAS";

	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares this one state.
	 */
	private static AplAclStatus mInstance = new AplAclStatus();

	public static AplAclStatus getInstance() {
		return mInstance;
	}

	private NetworkConnectState mConnect = NetworkConnectState.DISCONNECTED;
	private AplAclEnable mAplAclEnable = AplAclEnable.DISENABLE;
	/**
	 * Volatile because the executor thread sets it while the notify methods read it on the
	 * caller's thread.
	 */
	private volatile boolean mIsPostAplAclExist = false;
	
	ExecutorService mService = Executors.newSingleThreadExecutor();
	private SmartSdkClient mSmartSdkClient;
	
	public enum NetworkConnectState {CONNECTED, DISCONNECTED};

	public void notifyAplAclEnable(boolean enable) {

		if (enable) {
			mAplAclEnable = AplAclEnable.ENABLE;
		} else {
			mAplAclEnable = AplAclEnable.DISENABLE;
		}

		postAplAclExist();
	}

	public void notifyNetworkConnect(boolean connect) {

		NetworkConnectState state = NetworkConnectState.DISCONNECTED;
		if (connect) {
			state = NetworkConnectState.CONNECTED;
		}

		Log.i(TAG, "NetworkConnectState: " + mConnect + " >> " + state + " mIsPostAplAclExist:" + mIsPostAplAclExist);
		mConnect = state;
		
		// Only a network change while no post has yet succeeded triggers a post, whereas an enable
		// notification always tries one.
		if(!mIsPostAplAclExist) {
			postAplAclExist();
		}
		
	}

	public void notifyReboot() {
		mIsPostAplAclExist = false;
		postAplAclExist();
	}

	public enum AplAclEnable{ENABLE, DISENABLE};

	private void postAplAclExist(){

		Log.i(TAG, "postAplAclExist AplAclEnable:"+ mAplAclEnable + " NetworkConnect:" + mConnect  );
		
		// Both conditions must hold, so a post wanted while disconnected waits for the next notify
		// call that finds them met.
		if(mAplAclEnable == AplAclEnable.DISENABLE || 
				mConnect == NetworkConnectState.DISCONNECTED ) {
			return;
		}

		Future<?> result = mService.submit( new Runnable(){
			public void run() {
				mSmartSdkClient = new SmartSdkClient(null);
				try {
					mSmartSdkClient.postAplAclExist();
					// Set only after the request returns without IOException, so a failed post is
					// tried again on the next connection change.
					mIsPostAplAclExist = true;
				} catch (IOException e) {
					Log.w(TAG,  "postAplAclExist." + e.toString() );
				}
			}
		});
		
		Log.d(TAG, "postAplAclExist result:" + result);
	}

}
