/*
 * Process-wide singleton that keeps one ETag string per AccessData key in an in-memory HashMap.
 * setETag stores or replaces a value, removeETag drops it, and getETag falls back to the nil UUID
 * text for keys never stored.
 */
package jp.co.velralio.ssowebapiclient.server;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ETag {

    private static final String TAG = "ETag";

    private static final ETag INSTANCE = new ETag();

    private final Map<AccessData, String> eTagMap = new HashMap<AccessData, String>();

    private ETag(){}

    public static ETag getInstance() {
        return INSTANCE;
    }

    /**
     * eTag must not be null, because it is logged through toString.
     */
    public void setETag(AccessData key, String eTag){
        eTagMap.put(key, eTag);
        Log.d(TAG, "setETag : " + eTag.toString());
    }

    public String getETag(AccessData key){
        String ret = null;
        if(eTagMap.containsKey(key)){
            ret = eTagMap.get(key);
        }else{
            //return dummy ETAG as UUID(0L, 0L)
            ret = new UUID(0L, 0L).toString();
        }
        Log.d(TAG, "getETag : " + ret.toString());
        return ret;
    }

    public void removeETag(AccessData key){
        eTagMap.remove(key);
    }
}
