/*
 * Stores, reads and deletes per-user personalization strings on a remote server through a
 * WebApiClient in LDAP mode, behind the accessor hooks of its base class. The server address comes
 * from default shared preferences. Each data operation first requires a non-empty user id and a
 * password, rejects keys with a specified owner, and probes the server with isServerAvailable.
 * Each user and package holds one JSON object mapping kind to info, so save and delete read the
 * whole object, change one entry and write it back. Client exceptions become
 * PersonalizationService result codes, with an "error.authentication_failed" message id reported
 * as a cloud authentication failure.
 */
package jp.co.velralio.advop.personalization.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import jp.co.velralio.advop.personalization.app.AccessKey;
import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.Prefs;
import jp.co.velralio.advop.personalization.receiver.CheckDateReceiver;
import jp.co.velralio.ssowebapiclient.WebApiClient;
import jp.co.velralio.ssowebapiclient.resource.Error;
import jp.co.velralio.ssowebapiclient.server.AccessData;
import jp.co.velralio.ssowebapiclient.server.CommunicationException;
import jp.co.velralio.ssowebapiclient.server.ConversionException;
import jp.co.velralio.ssowebapiclient.server.LogStructure;
import jp.co.velralio.ssowebapiclient.server.ProtocolException;

public class ServerAccessor extends AbstractAccessor {

    private static final String TAG = "PS:DB:LDAP";

    /**
     * Lazily created by getInstance; the Context passed on the first call is the one kept for the
     * life of the process.
     */
    private static ServerAccessor mInstance = null;

    /**
     * Shared by every operation on the singleton, so all calls go through one client configured
     * for the LDAP client type.
     */
    private WebApiClient mClient = new WebApiClient(WebApiClient.eClientType.LDAP);

    /**
     * {@inheritDoc}
     */
    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; later calls ignore their
     * context argument.
     */
    public static synchronized ServerAccessor getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ServerAccessor(context);
        }
        return mInstance;
    }

    /**
     * Field initializers run after the superclass constructor returns, so this relies on mContext
     * having been set by super(con).
     */
    private SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    private SharedPreferences.Editor mEditor = mPref.edit();

    private ServerAccessor(Context con) {
        super(con);
    }

    /**
     * Returns false without any network call when the address is null, and returns false on any of
     * the three client exceptions; only a normal isSupport result can make it true.
     */
    public boolean isServerAvailable(String add) {
        boolean is_available = false;
        if (add == null) {
            return is_available;
        }
        try {
            is_available = mClient.isSupport(add);
        } catch (CommunicationException ce) {
            // server is treated as unavailable
        } catch (ProtocolException pe) {
            Log.i(TAG, "isServerAvailable ProtocolException code:" + pe.getStatusCode());
            if (pe.getErrors() != null) {
                for (Error err : pe.getErrors()) {
                    Log.i(TAG, "err:" + err.getMessage_id());
                }
            }
        } catch (ConversionException ce) {
            // server is treated as unavailable
        }
        return is_available;
    }

    /**
     * An empty password passes but an empty user id does not: ("a", "") gives true, ("", "x")
     * gives false.
     */
    private boolean hasIdPasswd(String user_id, String pass) {
        return (user_id != null) && (pass != null) && user_id.length() > 0;
    }

    @SuppressWarnings("serial")
    @Override
    protected int actSaveUserInfo(AccessKey key, String info, String user_id, String pass) {
        // Anonymous callers are rejected before any preference read or network access.
        if (hasIdPasswd(user_id, pass) == false) {
            Log.w(TAG, "actSaveUserInfo: must be auth user");
            return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
        }
        if (hasSpecifiedOwner(key)) {
            Log.w(TAG, "actSaveUserInfo: specified owner not supported.");
            return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
        }
        int ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        String add = getAddress();
        Log.i(TAG, "actSaveUserInfo add:" + add);
        if (!isServerAvailable(add)) {
            ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
            return ret;
        }
        ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;

        try {
            // The same credentials, package and address are used for both the read and the later
            // write of the stored object.
            AccessData acess_data = new AccessData(user_id, pass, key.pkg, add);
            HashMap<String, String> map = null;
            try {
                // Read before write so other kinds already stored for this user and package
                // survive; every failure here returns at once, so a failed read never falls
                // through to writing an object holding only this kind.
                String old_json = mClient.getUserInfo(acess_data);
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                map = mGson.fromJson(old_json, type);
            } catch (CommunicationException ce) {
                return PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
            } catch (ProtocolException pe) {
                Log.i(TAG, "actSaveUserInfo ProtocolException code:" + pe.getStatusCode());
                if (pe.getErrors() != null) {
                    for (Error err : pe.getErrors()) {
                        Log.i(TAG, "err:" + err.getMessage_id());
                        String message_id = err.getMessage_id();
                        // Only an authentication failure gets its own code; any other protocol
                        // error ends as an access error.
                        if ("error.authentication_failed".equals(message_id)) {
                            return PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
                        }
                    }
                }
                return PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
            } catch (ConversionException ce) {
                return PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
            } catch (Exception e) {
                Log.w(TAG, "actLoadUserInfo e:" + e);
                return PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
            }
            // Gson yields null for a null or empty body, which is taken to mean nothing is stored
            // yet.
            if (map == null) {
                Log.i(TAG, "actSaveUserInfo create new Map");
                map = new HashMap<String, String>();
            }
            // Overwrites any existing value for the same kind: stored {"a":"1"} saved with kind
            // "a" and info "2" becomes {"a":"2"}.
            map.put(key.kind, info);
            String new_json = mGson.toJson(map);
            mClient.putUserInfo(acess_data, new_json);
            ret = PersonalizationService.RESULT_OPERATION_SUCCESS;
        } catch (CommunicationException ce) {
            // result stays access error
        } catch (ProtocolException pe) {
            Log.i(TAG, "actSaveUserInfo ProtocolException2 code:" + pe.getStatusCode());
            if (pe.getErrors() != null) {
                for (Error err : pe.getErrors()) {
                    Log.i(TAG, "err:" + err.getMessage_id());
                }
            }
        } catch (ConversionException ce) {
            ret = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        }
        return ret;
    }

    @SuppressWarnings("serial")
    @Override
    protected int actLoadUserInfo(AccessKey key, String user_id, String pass, StringBuffer info) {
        if (hasIdPasswd(user_id, pass) == false) {
            Log.w(TAG, "actLoadUserInfo: must be auth user");
            return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
        }
        if (hasSpecifiedOwner(key)) {
            Log.w(TAG, "actLoadUserInfo: specified owner not supported.");
            return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
        }
        int ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        String add = getAddress();
        if (!isServerAvailable(add)) {
            ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
            return ret;
        }
        // From here a successful read that lacks the kind, or has no stored object, reports no
        // data rather than an error.
        ret = PersonalizationService.RESULT_OPERATION_FAILED_NO_DATA;
        AccessData acess_data = new AccessData(user_id, pass, key.pkg, add);
        try {
            String json = mClient.getUserInfo(acess_data);
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> map = mGson.fromJson(json, type);
            if (map != null) {
                // With stored {"a":"1","b":"2"} and kind "b", "2" is appended and the result is
                // success; with kind "c" the buffer is untouched.
                if (map.containsKey(key.kind)) {
                    info.append(map.get(key.kind));
                    ret = PersonalizationService.RESULT_OPERATION_SUCCESS;
                }
            }
        } catch (CommunicationException ce) {
            Log.i(TAG, "actLoadUserInfo e:" + ce);
            ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        } catch (ProtocolException pe) {
            Log.i(TAG, "actLoadUserInfo ProtocolException code:" + pe.getStatusCode());
            if (pe.getErrors() != null) {
                for (Error err : pe.getErrors()) {
                    Log.i(TAG, "err:" + err.getMessage_id());
                    String message_id = err.getMessage_id();
                    if ("error.authentication_failed".equals(message_id)) {
                        return PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
                    }
                }
            }
            // Returns directly so the no-data default cannot leak out for a server-side error.
            return PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        } catch (ConversionException ce) {
            ret = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        }

        return ret;
    }

    @SuppressWarnings("serial")
    @Override
    protected int actDeleteOne(AccessKey key, eDeleteTarget target, String user_id, String pass) {
        if (hasIdPasswd(user_id, pass) == false) {
            Log.w(TAG, "actDeleteOne: must be auth user");
            return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
        }
        if (hasSpecifiedOwner(key)) {
            Log.w(TAG, "actDeleteOne: specified owner not supported.");
            return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
        }
        int ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        String add = getAddress();
        if (!isServerAvailable(add)) {
            ret = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
            return ret;
        }
        AccessData acess_data = new AccessData(user_id, pass, key.pkg, add);
        try {
            String old_json = mClient.getUserInfo(acess_data);
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> map = mGson.fromJson(old_json, type);
            // A missing object or a missing kind still counts as success, since there is nothing
            // left to remove.
            if (map != null) {
                if (map.containsKey(key.kind)) {
                    map.remove(key.kind);
                    // Removing the last entry deletes the whole record instead of storing an empty
                    // object: {"a":"1"} with kind "a" leads to deleteUserInfo.
                    if (map.size() > 0) {
                        String new_json = mGson.toJson(map);
                        mClient.putUserInfo(acess_data, new_json);
                    } else {
                        mClient.deleteUserInfo(acess_data);
                    }
                }
            }
            ret = PersonalizationService.RESULT_OPERATION_SUCCESS;
        } catch (CommunicationException ce) {
            // result stays access error
        } catch (ProtocolException pe) {
            Log.i(TAG, "actDeleteOne ProtocolException code:" + pe.getStatusCode());
            if (pe.getErrors() != null) {
                for (Error err : pe.getErrors()) {
                    Log.i(TAG, "err:" + err.getMessage_id());
                    String message_id = err.getMessage_id();
                    if ("error.authentication_failed".equals(message_id)) {
                        return PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
                    }
                }
            }
        } catch (ConversionException ce) {
            ret = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        } catch (Exception e) {
            Log.i(TAG, "actDeleteOne e:" + e);
            ret = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        }
        return ret;
    }

    /**
     * Bulk deletes are not offered by this server back end, so each returns the
     * unsupported-request code without touching the server.
     */
    @Override
    protected int actDeleteAll() {
        return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
    }

    @Override
    protected int actDeletePackageAll(AccessKey key) {
        return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
    }

    @Override
    protected int actDeleteKindAll(AccessKey key) {
        return PersonalizationService.RESULT_OPERATION_FAILED_UNSUPPORTED_REQUEST;
    }

    /**
     * Null when the preference was never set, which makes every data operation fail as an access
     * error through isServerAvailable.
     */
    private String getAddress() {
        return mPref.getString(Prefs.LDAP_SERVER_ADDRESS.toString(), null);
    }

    /**
     * Only records the current check date and always reports 0; no server call is made.
     */
    @Override
    public int checkPackageValidity() {
        CheckDateReceiver.saveLatestCheckedDate(mContext);
        return 0;
    }

    @Override
    protected int actLogging(LogStructure loginfo) {

        // Logging skips the credential check and availability probe and sends straight to the
        // configured address, even if that is null.
        int result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;

        try {
            String add = getAddress();
            mClient.logging(add, loginfo);
            result = PersonalizationService.RESULT_OPERATION_SUCCESS;

        } catch (CommunicationException e) {
            result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;

        } catch (ProtocolException e) {
            Error[] errors = e.getErrors();

            if (errors != null) {
                for (Error error : errors) {
                    Log.w(TAG, "actLogging err:" + error.getMessage_id());
                    String message_id = error.getMessage_id();
                    if ("error.authentication_failed".equals(message_id)) {
                        return PersonalizationService.RESULT_OPERATION_FAILED_CLOUD_AUTH_FAILED;
                    }
                }
            } else {
                Log.w(TAG, "actLogging ProtocolException");
            }

        } catch (ConversionException e) {
            result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        }

        return result;
    }
}
