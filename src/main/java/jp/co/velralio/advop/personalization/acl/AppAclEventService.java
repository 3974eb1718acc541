/*
 * Android service that receives address-book extended-info events as a JSON string extra, reads
 * the event name with Gson and hands the event to a task. Single get and set events start a new
 * task per request, but only for the application ACL request kind. Bulk get-all and update-all
 * events carry a command that either starts a task, kept in a field, or cancels the one held
 * there. Each bulk task is given this service, and the public end methods clear the stored
 * reference.
 */
package jp.co.velralio.advop.personalization.acl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import jp.co.velralio.advop.personalization.webapi.resource.UserInfoEventData;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookGetAllExinfoData;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookGetExtInfoData;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookSetExtInfoData;
import jp.co.velralio.advop.personalization.webapi.resource.acl.AddressBookUpdateAllExtinfoData;

public class AppAclEventService extends Service {

	private static final String TAG = "PS:ACL:SERV";
	
	/**
	 * Compared against the event field of the parsed JSON to choose the handler and the concrete
	 * data class.
	 */
	private static final String EVENT_ADDRESSBOOK_GET_ALL_EXT_INFO = "addressbook_get_all_extinfo";
	private static final String EVENT_ADDRESSBOOK_SET_EXT_INFO = "addressbook_set_extinfo";
	private static final String EVENT_ADDRESSBOOK_GET_EXT_INFO = "addressbook_get_extinfo";
	private static final String EVENT_ADDRESSBOOK_UPDATE_ALL_EXT_INFO = "addressbook_update_all_extinfo";
	/**
	 * Command values of the bulk events; any other value is logged and ignored.
	 */
	private static final int COMMAND_START = 1;
	private static final int COMMAND_CANCEL = 2;
	
    public static final int REQUEST_KIND_APL_ACL_INFO = 1;
    
    private final Gson mGson = new Gson();
    
    /**
     * The bulk tasks now held, so that a later cancel command can reach them; null when none is
     * held.
     */
    GetAllExtEventTask mGetAllExtEventTask = null;
    UpdateAllExtEventTask mUpdateAllExtEventTask = null;
    
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        // Only this action is handled; any other intent is ignored, yet the service still returns
        // redelivery mode.
        if("jp.co.velralio.isdk.sdkservice.system.AsyncUserInfoEvent.EXT_USER_INFO_INTERNAL_EVENT".equals(intent.getAction())) {
        	receiveExtUserInfoInternalEvent(intent);
        }

        // Asks the system to restart the service and deliver the last intent again if the process
        // is killed.
        return START_REDELIVER_INTENT;
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    

    private void receiveExtUserInfoInternalEvent(Intent intent) {
    	// The JSON is parsed twice: first into the generic type to read the event name, then into
    	// the class for that event.
    	String sJson = intent.getStringExtra("EXT_USER_INFO_INTERNAL_EVENT");
     	
     	try {
     		UserInfoEventData parseEventData = mGson.fromJson(sJson, UserInfoEventData.class);

     		Log.i(TAG, "receiveExtUserInfoInternalEvent. Json event:" + parseEventData);

     		// Gson gives null for a missing or empty extra, so both that case and a body with no
     		// data field stop here.
     		if(parseEventData == null || parseEventData.data == null) {
     			Log.w(TAG, "receiveExtUserInfoInternalEvent. event is null");
     		} else {
	 	     	if(EVENT_ADDRESSBOOK_GET_EXT_INFO.equals(parseEventData.event)) {
	             	Log.i(TAG, "receiveExtUserInfoInternalEvent. event:" + EVENT_ADDRESSBOOK_GET_EXT_INFO);
	        		AddressBookGetExtInfoData data = mGson.fromJson(sJson, AddressBookGetExtInfoData.class);

                    Log.i(TAG, "Json:" + data.toString());
                	
                    // Requests of any other kind are dropped without starting a task.
                    if(data.isAppAclInfoRequestKind()) {
        	    		GetExtEventTask task = new GetExtEventTask(getApplicationContext(), data);
        	    		task.start();
                    }
                    
	        	} else if(EVENT_ADDRESSBOOK_SET_EXT_INFO.equals(parseEventData.event)) {
	             	Log.i(TAG, "receiveExtUserInfoInternalEvent. event:" + EVENT_ADDRESSBOOK_SET_EXT_INFO);
	        		AddressBookSetExtInfoData data = mGson.fromJson(sJson, AddressBookSetExtInfoData.class);
	        		Log.i(TAG, "Json:" + data.toString());
	        		
	        		if(data.isAppAclInfoRequestKind()) {
	        			final SetExtEventTask task = new SetExtEventTask(getApplicationContext(), data);
	        			task.start();
	        		}
		    		
	        	} else if(EVENT_ADDRESSBOOK_GET_ALL_EXT_INFO.equals(parseEventData.event)) {
	             	AddressBookGetAllExinfoData data = mGson.fromJson(sJson, AddressBookGetAllExinfoData.class);
	    			Log.i(TAG, "receiveExtUserInfoInternalEvent. event:" + EVENT_ADDRESSBOOK_GET_ALL_EXT_INFO + " command:" + data.getCommand());
	    			Log.i(TAG, "Json:" + data.toString());
	    			
	    			receiveGetAllExtinfoEvent(data);

				} else if(EVENT_ADDRESSBOOK_UPDATE_ALL_EXT_INFO.equals(parseEventData.event)) {
	             	AddressBookUpdateAllExtinfoData data = mGson.fromJson(sJson, AddressBookUpdateAllExtinfoData.class);
	    			Log.i(TAG, "receiveExtUserInfoInternalEvent. event:" + EVENT_ADDRESSBOOK_UPDATE_ALL_EXT_INFO + " command:" + data.getCommand());
	    			Log.i(TAG, "Json:" + data.toString());
	    			receiveUpdateAllExtinfoEvent(data);
				} else {
					Log.w(TAG, "receiveExtUserInfoInternalEvent. event no exist");
				}
     		}
     	} catch(Exception e) {
    		// Any exception from parsing or from starting a task lands here and is only logged, so
    		// one malformed event does not stop the service.
    		Log.w(TAG, "receiveExtUserInfoInternalEvent fromJson(). " + e.toString());
     	}
    }

    
    private void receiveGetAllExtinfoEvent(AddressBookGetAllExinfoData data) {
    	// A start while a task is held overwrites the reference without cancelling the earlier
    	// task, so a later cancel reaches only the newest one.
    	if(data.getCommand() == COMMAND_START) {
    		mGetAllExtEventTask = new GetAllExtEventTask(getApplicationContext(), data, this);
    		mGetAllExtEventTask.start();
    	} else if(data.getCommand() == COMMAND_CANCEL) {
			// A cancel with no task held does nothing.
			if(mGetAllExtEventTask != null) {
				mGetAllExtEventTask.setCancel();
			}
    	} else {
			Log.w(TAG, "receiveGetAllExtinfoEvent command not exist");
		}
	}


    /**
     * Clears the reference whatever requestId is passed; the id is used for nothing here.
     */
    public void endGetAllExtEventTask(String requestId) {
    	mGetAllExtEventTask = null;
		Log.i(TAG, "endGetAllExtEventTask:" + mGetAllExtEventTask);
	}
    
    
    private void receiveUpdateAllExtinfoEvent(AddressBookUpdateAllExtinfoData data) {
    	// Same start and cancel handling as the get-all case, applied to the update-all task
    	// field.
    	if(data.getCommand() == COMMAND_START) {
    		mUpdateAllExtEventTask = new UpdateAllExtEventTask(getApplicationContext(), data, this);
    		mUpdateAllExtEventTask.start();
    	} else if(data.getCommand() == COMMAND_CANCEL) {
			if(mUpdateAllExtEventTask != null) {
				mUpdateAllExtEventTask.setCancel();
			}
    	} else {
			Log.w(TAG, "receiveGetAllExtinfoEvent command not exist");
		}
	}

    /**
     * Like endGetAllExtEventTask, clears the field whatever requestId is given.
     */
    public void endUpdateAllExtEventTask(String requestId) {
    	mUpdateAllExtEventTask = null;
		Log.i(TAG, "endUpdateAllExtEventTask:" + mUpdateAllExtEventTask);
	}

}
