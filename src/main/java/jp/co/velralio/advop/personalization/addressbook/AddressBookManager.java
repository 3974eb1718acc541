/*
 * Keeps an encrypted local copy of the controller's address book (entries, groups, tags and a
 * generation row) in step with the controller's web API, and answers read-only content queries
 * against that copy after filtering by access rights, groups and tags. Broadcasts drive the work:
 * change events, SDK connection state and controller reboot notices queue sync tasks on background
 * executors. Each sync pages through the web API, writes rows into SQLite and refreshes the
 * in-memory caches (tag lists, group membership, ACL sets, the DbEntry set) that query reads. Two
 * controller counters gate everything. The generation counter lets a sync skip a table it already
 * loaded for that generation, and a change in the all-change counter wipes the entries table.
 * Entry queries take ordered candidate IDs from SQL, map them to cached DbEntry objects under a
 * read lock, drop the ones the caller may not see, and return a MatrixCursor built from the cached
 * column values.
 */
package jp.co.velralio.advop.personalization.addressbook;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteAbortException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.velralio.advop.personalization.acl.ApplicationACLManager;
import jp.co.velralio.advop.personalization.app.LibLoader;
import jp.co.velralio.advop.personalization.app.PersonalizedProvider;
import jp.co.velralio.advop.personalization.common.CertificationStatus;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.webapi.SmartSdkClient;
import jp.co.velralio.advop.personalization.webapi.resource.AclInfo;
import jp.co.velralio.advop.personalization.webapi.resource.AclInfoData;
import jp.co.velralio.advop.personalization.webapi.resource.AddressBookStatus;
import jp.co.velralio.advop.personalization.webapi.resource.Entries;
import jp.co.velralio.advop.personalization.webapi.resource.EntriesData;
import jp.co.velralio.advop.personalization.webapi.resource.Groups;
import jp.co.velralio.advop.personalization.webapi.resource.GroupsData;
import jp.co.velralio.advop.personalization.webapi.resource.Tags;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.http.client.HttpResponseException;

/**
 * Singleton reached through getInstance; the constructor opens the database and registers its
 * broadcast receiver two seconds later on the main looper. insert, update and delete reject every
 * URI, so outside callers can only read, and all writes come from the sync methods below.
 */
public class AddressBookManager {

    private static final String TAG = "PS:ADD:MAN";

    private static AddressBookManager mInstance;

    /**
     * Opened by prepareDb and set to null by closeDb. It is volatile because executor threads, the
     * receiver and query callers all read it without holding the prepareDb monitor.
     */
    private volatile SQLiteDatabase mDb;

    private volatile AddressBookDatabaseHelper mDbHelper;

    /**
     * Starts true so syncs may run before any reboot notice arrives. While false, every sync loop
     * and updateEntryGeneration stop at once, and notifyDatabaseChanged sends nothing.
     */
    boolean mIsControllerRebootFinished = true;

    final Gson mGson = new Gson();

    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts false, so every sync loop breaks on its first check until a CONNECT_STATE broadcast
     * reports true. A false-to-true change is what starts a full sync.
     */
    private volatile boolean mSdkServiceConnectState = false;

    /**
     * Latest generation counter taken from a change event or from the status API. Null means
     * unknown: queries then wait up to 3 seconds for updateEntryGeneration, and sync loops fetch
     * it before paging. A reboot notice resets it to null.
     */
    private volatile String mAddressBookEventGenerationInfo = null;

    /**
     * All-change counter paired with the generation. It is compared only against a previously
     * known value, so the first value seen after start never causes deleteAllUsersData.
     */
    private volatile String mAddressBookEventAllChangeInfo = null;

    /**
     * Stays -1 until a full entry sync stores the entryNum from its first page. Entry queries
     * throw system_busy while it is -1, and the tag sync notifies the entries URI only once it is
     * 0 or more.
     */
    private int mEntryTotalNum = -1;
    /**
     * Tag ID to entry IDs in priority order. The constructor fills keys 1 to 26 and nothing
     * removes them, so get never returns null in that range. setTag2Entry uses an ID's position in
     * a list as its sort index.
     */
    private ConcurrentHashMap<Integer, CopyOnWriteArrayList<String>> mTagEntryList =
            new ConcurrentHashMap<Integer, CopyOnWriteArrayList<String>>();

    /**
     * Group ID to member entry IDs after the nested-group flattening done in the group sync. The
     * ACL filter reads it to test membership of groups named in read ACLs, and the group filter
     * reads it to test whether a group has a matching member.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<String>> mGroupEntryList =
            new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>();

    /**
     * Entry ID to the set of IDs allowed to read it, either users or groups. Access is guarded by
     * synchronizing on this map itself, and the ACL sync replaces its whole content once paging
     * finishes.
     */
    private Map<String, Set<String>> mAclEntrySet = new HashMap<String, Set<String>>();
    /**
     * IDs of entries that guests may read. removeUnrelatedAclFromEntryList keeps these for every
     * caller before any other check. Access is guarded by synchronizing on the set itself.
     */
    private Set<String> mAclFreeEntrySet = new HashSet<String>();

    /**
     * Keys "entries", "groups", "tags" and "aclInfo" hold the generation each sync last finished
     * with. A sync returns early when the current generation matches its key, and the HDD listener
     * removes "tags" to force a tag reload.
     */
    private ConcurrentHashMap<String, String> mLastUpdatedGenerationMap = new ConcurrentHashMap<String, String>();

    /**
     * Cached DbEntry per synced entry, together with the ID lookup map below, both guarded by
     * mTotalEntrySetLock. The entry sync and setTag2Entry change them under the write lock, and
     * query looks IDs up under the read lock.
     */
    private Set<DbEntry> mTotalEntrySet = new HashSet<DbEntry>();
    private Map<String, DbEntry> mTotalEntryHashMap = new HashMap<>();
    private ReadWriteLock mTotalEntrySetLock = new ReentrantReadWriteLock();

    /**
     * Set by prepareDb once the database opens and cleared by closeDb. Callers use prepareDb's
     * result instead of reading this directly.
     */
    private volatile boolean mIsReady = false;

    final Context mContext;

    final SmartSdkClient mSmartSdkClient;

    /**
     * Handles four actions in one receiver: change events, the result of its own registration
     * request, SDK connection state and controller reboot state. Registered without a handler, it
     * runs on the main thread, so each branch only updates fields and queues work on executors.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A change event carries JSON with the new generation and all-change counters. Gson
            // maps it onto ADDRESSBOOK_EVENT.Event, and any parse or runtime failure is caught
            // below and logged.
            if (action.equals(ADDRESSBOOK_EVENT.action)) {
                String jsonEvent = intent.getStringExtra(ADDRESSBOOK_EVENT.keyEvent);
                Log.i(TAG, "onRcv " + ADDRESSBOOK_EVENT.keyEvent + " event:" + jsonEvent);

                try {
                    ADDRESSBOOK_EVENT.Event event = mGson.fromJson(jsonEvent, ADDRESSBOOK_EVENT.Event.class);
                    if (event != null
                            && ADDRESSBOOK_EVENT.Event.valEventAddressBookChange.equals(event.event)) {
                        ADDRESSBOOK_EVENT.AddressBookEvent data = event.data;
                        if (data != null) {
                            // Repeated events with the same generation are dropped. When the
                            // stored value is null, as after start or a reboot notice, the event
                            // always proceeds.
                            if (mAddressBookEventGenerationInfo != null
                                    && mAddressBookEventGenerationInfo.equals(data.generationInfo)) {
                                Log.i(TAG, ADDRESSBOOK_EVENT.keyEvent + " not updated...");
                                return;
                            }
                            Log.i(TAG, ADDRESSBOOK_EVENT.keyEvent +
                                    " gen[" + mAddressBookEventGenerationInfo + " >>> " + data.generationInfo +
                                    "] all[" + mAddressBookEventAllChangeInfo + " >>> " + data.allChangeInfo + "]");
                            mAddressBookEventGenerationInfo = data.generationInfo;

                            // a changed all-change counter means the whole address book was replaced
                            if (mAddressBookEventAllChangeInfo != null &&
                                    !mAddressBookEventAllChangeInfo.equals(data.allChangeInfo)) {

                                // Whole-table wipe of entry rows. Caches are left alone, and the
                                // entry sync queued below refills and prunes them.
                                deleteAllUsersData();
                            }
                            mAddressBookEventAllChangeInfo = data.allChangeInfo;

                            // The generation is persisted asynchronously, then syncs are queued.
                            // Tags use their own executor, while ACL, groups and entries run one
                            // after another on mExecutorSyncCtl in that order, so the entry sync
                            // sees the fresh group map.
                            saveGeneration();
                            syncTagsFromCtl2Panel();
                            syncAclInfoFromCtl2Panel();
                            syncGroupsFromCtl2Panel();
                            syncEntryFromCtl2Panel();
                        }
                    }
                } catch (Exception e) {
                    // Swallowing everything keeps a bad payload or a failing submit from crashing
                    // the receiver. The event is then lost until the next change or connection
                    // transition.
                    Log.w(TAG, e.toString() + " json:" + jsonEvent);
                }

            } else if (action.equals(RECEIVE_ADDRESSBOOK_EVENT.action)) {
                // This action arrives as the final result of the ordered broadcast sent by
                // registAsyncAddressbookEvent, which names this receiver as result receiver.
                // getResultExtras(true) supplies a bundle even if none was set, and the defaults
                // make missing extras count as a busy failure.
                Bundle resultExtras = getResultExtras(true);
                boolean result = resultExtras.getBoolean(RECEIVE_ADDRESSBOOK_EVENT.keyResult, false);
                int errCode = resultExtras.getInt(
                        RECEIVE_ADDRESSBOOK_EVENT.keyErrCode, RECEIVE_ADDRESSBOOK_EVENT.valErrCodeBusy);
                Log.i(TAG, "onRcv RECEIVE_ADDRESSBOOK_EVENT" +
                        " rst:" + result + " err:" + errCode);

                // Retries registration one second later unless the error is the invalid code. For
                // example, result false with error 3 retries, result false with error 1 gives up,
                // and result true does nothing. The Handler binds to the receiving thread's
                // looper.
                if (!result && errCode != RECEIVE_ADDRESSBOOK_EVENT.valErrCodeInvalid) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registAsyncAddressbookEvent();
                        }
                    }, 1000);
                }

            } else if (action.equals(CONNECT_STATE.action)) {
                // A full sync runs only on a false-to-true transition and only when the controller
                // is not rebooting. A repeated true or a drop to false updates the flag without
                // queuing anything.
                boolean state = intent.getBooleanExtra(CONNECT_STATE.keyState, false);
                Log.i(TAG, "onRcv CONNECT_STATE " + mSdkServiceConnectState + " >>> " + state);

                boolean needToSyncAll = false;
                if (!mSdkServiceConnectState && state) {
                    needToSyncAll = true;
                }
                mSdkServiceConnectState = state;

                if (needToSyncAll && mIsControllerRebootFinished) {
                    syncAclInfoFromCtl2Panel();
                    syncTagsFromCtl2Panel();
                    syncGroupsFromCtl2Panel();
                    syncEntryFromCtl2Panel();
                }

            } else if (action.equals(NOTIFY_CONTROLLER_REBOOT_INFO.action)) {
                // A missing extra counts as ready.
                boolean ready = intent.getBooleanExtra(NOTIFY_CONTROLLER_REBOOT_INFO.keyReady, true);
                Log.i(TAG, "NOTIFY_CONTROLLER_REBOOT_INFO  ready changed. " + mIsControllerRebootFinished + " >>> " + ready);

                // On a ready-to-not-ready change, shutdownNow interrupts running sync tasks and
                // drops queued ones. Fresh executors replace them so later submits are accepted,
                // and the generation is cleared so the next query or sync refetches it.
                if (mIsControllerRebootFinished && !ready) {
                    mExecutorSyncCtl.shutdownNow();
                    mExecutorSyncCtl = Executors.newSingleThreadExecutor();

                    mExecutorSyncCtlTag.shutdownNow();
                    mExecutorSyncCtlTag = Executors.newSingleThreadExecutor();

                    mExecutorWebApiMulti.shutdownNow();
                    mExecutorWebApiMulti = Executors.newCachedThreadPool();

                    mAddressBookEventGenerationInfo = null;
                }

                // The transition is computed before the flag is overwritten. A not-ready-to-ready
                // change triggers a full sync, but only when the SDK service is already connected;
                // otherwise the later CONNECT_STATE true does it.
                boolean rebootFinishedNow = !mIsControllerRebootFinished && ready;
                mIsControllerRebootFinished = ready;
                if (rebootFinishedNow && mSdkServiceConnectState) {
                    syncAclInfoFromCtl2Panel();
                    syncTagsFromCtl2Panel();
                    syncGroupsFromCtl2Panel();
                    syncEntryFromCtl2Panel();
                }
            }
        }
    };


    /**
     * Null until the first HDD notification, so the first notification that reports ONLINE counts
     * as coming online.
     */
    private HddStatus.eOfflineMode mOfflineMode = null;
    private HddStatus.IHddEventListener mHddEventListener = new HddStatus.IHddEventListener() {

        @Override
        public void notifyUpdateHddStatus() {
            HddStatus.eOfflineMode newMode = HddStatus.getInstance().getOfflineMode();
            // Coming online from any other mode, including the initial null, forgets the tag
            // generation. This makes the tag sync reload tags even when the controller generation
            // has not changed.
            if (mOfflineMode != HddStatus.eOfflineMode.ONLINE &&
                    newMode == HddStatus.eOfflineMode.ONLINE) {
                mLastUpdatedGenerationMap.remove("tags");
                syncTagsFromCtl2Panel();
            }
            mOfflineMode = newMode;
        }
    };

    /**
     * Only getInstance calls this. Libraries are loaded before prepareDb touches the database.
     * Tables are created only if the database opens; if it does not, later queries retry prepareDb
     * and report system_busy when a table is still missing.
     */
    private AddressBookManager(Context context) {

        LibLoader.loadLibs(context);

        mContext = context.getApplicationContext();

        mSmartSdkClient = new SmartSdkClient(null);

        mExecutorSyncCtl = Executors.newSingleThreadExecutor();
        mExecutorSyncCtlTag = Executors.newSingleThreadExecutor();
        mExecutorWebApiMulti = Executors.newCachedThreadPool();

        mUriMatcher = new CacheUriMatcher();

        // Fills keys 1 to 26 once. setTag2Entry and the tag sync call get on these keys without
        // null checks.
        for (int i = 1; i <= 26; i++) {
            mTagEntryList.put(i, new CopyOnWriteArrayList<String>());
        }

        if (prepareDb()) {
            AddressBookDatabaseHelper.createGenerationTable(mDb);
            AddressBookDatabaseHelper.createEntriesTable(mDb);
            AddressBookDatabaseHelper.createGroupsTable(mDb);
            AddressBookDatabaseHelper.createTagsTable(mDb);
        }

        // Receiver registration and the registration request are delayed two seconds on the main
        // looper. RECEIVE_ADDRESSBOOK_EVENT is left out of the filter because its result comes
        // back through the ordered broadcast's result receiver.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ADDRESSBOOK_EVENT.action);
                filter.addAction(CONNECT_STATE.action);
                filter.addAction(NOTIFY_CONTROLLER_REBOOT_INFO.action);
                mContext.registerReceiver(mBroadcastReceiver, filter);

                registAsyncAddressbookEvent();
                HddStatus.getInstance().addListener(mHddEventListener);
            }
        }, 2000);

    }

    /**
     * Synchronized so that only one instance is built. The context passed on the first call
     * supplies the application context kept for the process; later calls ignore their argument.
     */
    public static synchronized  AddressBookManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AddressBookManager(context);
        }
        return mInstance;
    }


    /**
     * Names of URI query parameters that query and the selection builders read.
     */
    private interface QUERY_PARAM {
        String tagId = "tagId";

        String authorizedUser = "authorizedUser";

        String addressKind = "addressKind";

        String hasEmail = "hasEmail";

        String hasFolder = "hasFolder";

        String hasFaxNum = "hasFaxNum";

        String hasIFaxNum = "hasIFaxNum";

        String includeGroups = "includeGroups";

        String entryId = "entryId";

        String application = "application";

        String kind_address = "address";
    }

    /**
     * Codes returned by CacheUriMatcher. The *_ID codes mark URIs that carry an ID as the second
     * path segment.
     */
    interface UriMatchCode {
        int ENTRIES = 100;
        int ENTRIES_ID = 101;
        int TAGS = 200;
        int TAGS_ID = 201;
        int GROUPS = 300;
        int GROUPS_ID = 301;
        int GENERATION = 400;
    }

    public static class CacheUriMatcher extends UriMatcher {

        public CacheUriMatcher() {
            super(UriMatcher.NO_MATCH);
            addURI("jp.co.velralio.advop.personalization.addressbook", "entries", UriMatchCode.ENTRIES);
            addURI("jp.co.velralio.advop.personalization.addressbook", "entries/*", UriMatchCode.ENTRIES_ID);
            addURI("jp.co.velralio.advop.personalization.addressbook", "groups", UriMatchCode.GROUPS);
            addURI("jp.co.velralio.advop.personalization.addressbook", "groups/*", UriMatchCode.GROUPS_ID);
            addURI("jp.co.velralio.advop.personalization.addressbook", "tags", UriMatchCode.TAGS);
            addURI("jp.co.velralio.advop.personalization.addressbook", "tags/*", UriMatchCode.TAGS_ID);
            addURI("jp.co.velralio.advop.personalization.addressbook", "generation", UriMatchCode.GENERATION);
        }
    }

    final UriMatcher mUriMatcher;

    /**
     * Every URI, known or not, throws UnsupportedOperationException. The local copy is only
     * written by the sync code.
     */
    public Uri insert(Uri uri, ContentValues values) {
        int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case UriMatchCode.ENTRIES:
                throw new UnsupportedOperationException("insert uri: " + uri);
            case UriMatchCode.ENTRIES_ID:
                throw new UnsupportedOperationException("insert uri: " + uri);
            case UriMatchCode.GROUPS:
                throw new UnsupportedOperationException("insert uri: " + uri);
            case UriMatchCode.GROUPS_ID:
                throw new UnsupportedOperationException("insert uri: " + uri);
            case UriMatchCode.TAGS:
                throw new UnsupportedOperationException("insert uri: " + uri);
            case UriMatchCode.TAGS_ID:
                throw new UnsupportedOperationException("insert uri: " + uri);
            case UriMatchCode.GENERATION:
                throw new UnsupportedOperationException("insert uri: " + uri);
            default:
                throw new UnsupportedOperationException("insert uri: " + uri);
        }
    }

    /**
     * Rejects every URI, like insert.
     */
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case UriMatchCode.ENTRIES:
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.ENTRIES_ID:
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.GROUPS:
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.GROUPS_ID:
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.TAGS:
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.TAGS_ID:
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.GENERATION:
                throw new UnsupportedOperationException("update uri: " + uri);
            default:
                throw new UnsupportedOperationException("update uri: " + uri);
        }
    }

    /**
     * Rejects every URI, like insert.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case UriMatchCode.ENTRIES:
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.ENTRIES_ID:
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.GROUPS:
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.GROUPS_ID:
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.TAGS:
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.TAGS_ID:
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.GENERATION:
                throw new UnsupportedOperationException("delete uri: " + uri);
            default:
                throw new UnsupportedOperationException("delete uri: " + uri);
        }
    }

    /**
     * Errors are reported by exception message: hdd_not_ready when the database cannot open,
     * system_busy when tables, generation or entry count are not ready, SQLiteAbortException with
     * not_matched or no_permission for empty entry results, and InternalError for SQL failures.
     * Entry results come from the in-memory cache, not from database columns.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case UriMatchCode.ENTRIES:
            case UriMatchCode.ENTRIES_ID:
                // prepareDb retries opening on each call, so a query can succeed after an earlier
                // open failure.
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    if (!AddressBookDatabaseHelper.isExistTable(mDb,
                            AddressBookDatabaseHelper.Tables.ENTRIES.getName())) {
                        throw new IllegalStateException("error.system_busy");
                    }

                    // Unknown counters, for example after a reboot notice, block the caller for up
                    // to 3 seconds while the status API is polled about once a second.
                    if (mAddressBookEventGenerationInfo == null
                            || mAddressBookEventAllChangeInfo == null) {

                        eResult updateRst = updateEntryGeneration(3L);
                        if (updateRst != eResult.UPDATED_OR_ALREADY_NEWEST) {
                            throw new IllegalStateException("error.system_busy");
                        }
                    }


                    // Guards against serving an empty cache before the first full entry sync
                    // finishes.
                    if (mEntryTotalNum == -1) {
                        throw new IllegalStateException("error.system_busy");
                    }


                    boolean isIncludeGroups = "1".equals(uri.getQueryParameter(QUERY_PARAM.includeGroups));
                    String tagIdStr = uri.getQueryParameter(QUERY_PARAM.tagId);
                    int tagId = 0;
                    if (!TextUtils.isEmpty(tagIdStr)) {
                        tagId = Integer.valueOf(tagIdStr);
                    }

                    String authorizedUser = uri.getQueryParameter(QUERY_PARAM.authorizedUser);
                    String application = uri.getQueryParameter(QUERY_PARAM.application);
                    // "auto" means the currently logged-in user from CertificationStatus. Other
                    // values handled by the ACL filter are "admin", "guest", "scanAuthOff",
                    // "faxAuthOff" and a numeric entry ID.
                    if (authorizedUser == null) {
                        authorizedUser = "auto";
                    }

                    // without per-application authentication, logged-in users browse as guest
                    CertificationStatus cer = CertificationStatus.getInstance();
                    // Only fax and scanner requests are downgraded, and admin requests never are.
                    // For example, a fax request from a logged-in user while fax authentication is
                    // off becomes "guest" and then sees only ACL-free entries. Certification must
                    // become ready within the wait or the query reports system_busy.
                    if (application != null &&
                            !"admin".equals(authorizedUser)) {

                        if (!cer.waitCerStatusReady(mContext, 100L)) {
                            throw new IllegalStateException("error.system_busy");
                        }

                        if ("fax".equals(application)) {
                            if (cer.isAuthAvailable()) {
                                if (!cer.isAppAuthAvailable(CertificationStatus.AppKind.FAX)
                                        && (cer.isGuest() || cer.isAuthUser())) {
                                    authorizedUser = "guest";
                                }
                            }
                        } else if ("scanner".equals(application)) {
                            if (cer.isAuthAvailable()) {
                                if (!cer.isAppAuthAvailable(CertificationStatus.AppKind.SCANNER)
                                        && (cer.isGuest() || cer.isAuthUser())) {
                                    authorizedUser = "guest";
                                }
                            }
                        }
                    }

                    String entryId = uri.getQueryParameter(QUERY_PARAM.entryId);

                    // The URI filters (entry ID, address kind, destination kinds) come first, and
                    // the caller's own selection is added on the same builder.
                    SelectionBuilder builder = buildExpandedSelection(uri, matchCode).where(selection, selectionArgs);

                    Set<DbEntry> accessibleEntryIdList = new LinkedHashSet<DbEntry>();
                    Set<DbEntry> accessibleAdminEntryIdList = new LinkedHashSet<DbEntry>();

                    // A caller's sort order wins; otherwise the tag range picks the column of
                    // positions written by setTag2Entry. For example, tagId 1 sorts by
                    // tagCommonIndex, 14 by tagSet2Index and 25 by tagSet3Index, while 0 or 30
                    // leave SQL's default order.
                    if (sortOrder == null) {
                        if (tagId == 1) {
                            sortOrder = "tagCommonIndex ASC";
                        } else if (tagId >= 2 && tagId <= 11) {
                            sortOrder = "tagSet1Index ASC";
                        } else if (tagId >= 12 && tagId <= 21) {
                            sortOrder = "tagSet2Index ASC";
                        } else if (tagId >= 22 && tagId <= 26) {
                            sortOrder = "tagSet3Index ASC";
                        }
                    }

                    {
                        long s = System.currentTimeMillis();
                        Cursor c2 = null;
                        try {
                            // Without includeGroups, only non-group rows are selected. With
                            // includeGroups and an entryId filter, no kind condition is added.
                            // With includeGroups and no entry filter, the group condition goes
                            // through where2 instead of where.
                            if (isIncludeGroups) {
                                if (TextUtils.isEmpty(entryId) &&
                                        (selection == null || !selection.contains("entryId"))) {

                                    c2 = builder.where2(
                                            "entryKind_group = ?",
                                            String.valueOf(1))
                                            .query(mDb, new String[] {"entryId"}, sortOrder);
                                } else {

                                    c2 = builder.query(mDb, new String[] {"entryId"}, sortOrder);
                                }
                            } else {
                                c2 = builder.where(
                                        "entryKind_group = ?",
                                        String.valueOf(0))
                                        .query(mDb, new String[] {"entryId"}, sortOrder);
                            }
                            Log.i(TAG, "query Entry prepareInitCursor end. time:" + (System.currentTimeMillis() - s)
                                    + " authorizedUser:" + authorizedUser
                                    + " application:" + application
                                    + " cer:" + cer.isAuthAvailable()
                                    + " isAppAuthAvailableScan:" + cer.isAppAuthAvailable(CertificationStatus.AppKind.SCANNER)
                                    + " isAppAuthAvailableFax:" + cer.isAppAuthAvailable(CertificationStatus.AppKind.FAX)
                                    + " isGuest:" + cer.isGuest()
                                    + " isAuthUser::" + cer.isAuthUser()
                            );

                            // SQL supplies only the ordered IDs, and each is replaced by its
                            // cached DbEntry under the read lock. The LinkedHashSet keeps the SQL
                            // order, and IDs not yet in the cache are dropped. Both sets start
                            // equal; the second never gets ACL filtering, so it can tell "no
                            // match" apart from "no permission".
                            try {
                                mTotalEntrySetLock.readLock().lock();
                                s = System.currentTimeMillis();
                                if (c2 != null && c2.moveToFirst()) {
                                    Log.i(TAG, "query Entry createInitialEntryListCandidates moveToFirst. time:" + (System.currentTimeMillis() - s));

                                    do {
                                        String tmpEntryId = c2.getString(0);
                                        DbEntry tmpEntry = mTotalEntryHashMap.get(tmpEntryId);
                                        if (tmpEntry != null) {
                                            accessibleEntryIdList.add(tmpEntry);
                                            accessibleAdminEntryIdList.add(tmpEntry);
                                        }
                                    } while (c2.moveToNext());
                                }
                            } finally {
                                if (c2 != null) {
                                    c2.close();
                                }
                                mTotalEntrySetLock.readLock().unlock();
                            }
                        } catch (SQLiteAbortException e) {
                            throw e;
                        } finally {
                            if (c2 != null) {
                                c2.close();
                            }
                        }
                        Log.i(TAG, "query Entry createInitialEntryListCandidates end. time:" + (System.currentTimeMillis() - s) + " size:" + accessibleEntryIdList.size());

                    }

                    // Nothing matched even before access checks.
                    if (accessibleAdminEntryIdList.size() == 0) {
                        throw new SQLiteAbortException("error.not_matched");
                    }

                    // The ACL filter touches only the caller's set. The group and tag filters run
                    // on both sets, so the admin set shows what would exist without ACL limits.
                    removeUnrelatedAclFromEntryList(authorizedUser, accessibleEntryIdList);

                    if (isIncludeGroups) {

                        removeUnrelatedGroupsFromEntryList(uri, accessibleEntryIdList, accessibleAdminEntryIdList);
                    }

                    removeUnrelatedTagsFromEntryList(tagIdStr, accessibleEntryIdList, accessibleAdminEntryIdList);


                    // For example, if tag 5 holds three entries and all are ACL-restricted, the
                    // admin set has 3 and the user set 0, giving no_permission. If the admin set
                    // is also empty the result is not_matched. An admin caller with an empty set
                    // gets an empty cursor instead.
                    if (accessibleEntryIdList.size() == 0
                            && !"admin".equals(authorizedUser)) {

                        if (accessibleAdminEntryIdList.size() == 0) {
                            throw new SQLiteAbortException("error.not_matched");
                        } else {
                            throw new SQLiteAbortException("error.no_permission");
                        }
                    } else {
                        c = getAccecibleCursor(projection, accessibleEntryIdList);
                    }
                } catch (SQLiteAbortException e) {
                    throw e;
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    if (c != null) {
                        c.close();
                    }
                    throw new InternalError("error.sql_exception");
                }
                break;
            // An empty tag table means the tag sync has not finished, so it is reported as busy
            // rather than as an empty result.
            case UriMatchCode.TAGS:
            case UriMatchCode.TAGS_ID:
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    if (!AddressBookDatabaseHelper.isExistTable(mDb,
                            AddressBookDatabaseHelper.Tables.TAGS.getName())) {
                        throw new IllegalStateException("error.system_busy");
                    }

                    SelectionBuilder builder = buildExpandedSelection(uri, matchCode).where(selection, selectionArgs);
                    c = builder.query(mDb, projection, sortOrder);
                    if (c != null && c.getCount() == 0) {
                        c.close();
                        throw new IllegalStateException("error.system_busy");
                    }
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InternalError("error.sql_exception");
                }
                break;
            // Group rows are first read from the database, then rewritten by
            // queryGroupWithoutUnrelatedAcl so their member lists and counts show only entries the
            // caller may see.
            case UriMatchCode.GROUPS:
            case UriMatchCode.GROUPS_ID:
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    if (!AddressBookDatabaseHelper.isExistTable(mDb,
                            AddressBookDatabaseHelper.Tables.GROUPS.getName())) {
                        throw new IllegalStateException("error.system_busy");
                    }

                    if (mAddressBookEventGenerationInfo == null
                            || mAddressBookEventAllChangeInfo == null) {

                        eResult updateRst = updateEntryGeneration(3L);
                        if (updateRst != eResult.UPDATED_OR_ALREADY_NEWEST) {
                            throw new IllegalStateException("error.system_busy");
                        }
                    }


                    SelectionBuilder builder = buildExpandedSelection(uri, matchCode).where(selection, selectionArgs);
                    ArrayList<String> list = new ArrayList<String>();
                    // Columns the rewrite needs are added when the caller left them out, because
                    // queryGroupWithoutUnrelatedAcl looks them up with getColumnIndexOrThrow. The
                    // returned cursor then carries these extra columns.
                    list.addAll(Arrays.asList(projection));
                    if (!list.contains("groupId")) {
                        list.add("groupId");
                    }
                    if (!list.contains("entryList")) {
                        list.add("entryList");
                    }
                    if (!list.contains("entryListAll")) {
                        list.add("entryListAll");
                    }
                    if (!list.contains("entryNum")) {
                        list.add("entryNum");
                    }
                    if (!list.contains("entryNumAcl")) {
                        list.add("entryNumAcl");
                    }
                    if (!list.contains("entryNumAll")) {
                        list.add("entryNumAll");
                    }
                    if (!list.contains("entryListExpanded")) {
                        list.add("entryListExpanded");
                    }
                    if (!list.contains("entryListExpandedAll")) {
                        list.add("entryListExpandedAll");
                    }
                    if (!list.contains("entryNumExpanded")) {
                        list.add("entryNumExpanded");
                    }
                    if (!list.contains("entryNumExpandedAll")) {
                        list.add("entryNumExpandedAll");
                    }
                    String[] newProj = list.toArray(new String[0]);
                    c = builder.query(mDb, newProj, sortOrder);


                    // Same user resolution as entry queries, so a group's filtered members match
                    // what an entry query by the same caller would return.
                    String authorizedUser = uri.getQueryParameter(QUERY_PARAM.authorizedUser);
                    String application = uri.getQueryParameter(QUERY_PARAM.application);
                    if (authorizedUser == null) {
                        authorizedUser = "auto";
                    }

                    {
                        CertificationStatus cer = CertificationStatus.getInstance();
                        if (application != null &&
                                !"admin".equals(authorizedUser)) {

                            if (!cer.waitCerStatusReady(mContext, 100L)) {
                                c.close();
                                throw new IllegalStateException("error.system_busy");
                            }

                            if ("fax".equals(application)) {
                                if (cer.isAuthAvailable()) {
                                    if (!cer.isAppAuthAvailable(CertificationStatus.AppKind.FAX)
                                            && (cer.isGuest() || cer.isAuthUser())) {
                                        authorizedUser = "guest";
                                    }
                                }
                            } else if ("scanner".equals(application)) {
                                if (cer.isAuthAvailable()) {
                                    if (!cer.isAppAuthAvailable(CertificationStatus.AppKind.SCANNER)
                                            && (cer.isGuest() || cer.isAuthUser())) {
                                        authorizedUser = "guest";
                                    }
                                }
                            }
                        }
                    }

                    // Replaces c with a MatrixCursor; the database cursor is closed inside.
                    c = queryGroupWithoutUnrelatedAcl(c, newProj, authorizedUser, uri);

                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InternalError("error.sql_exception");
                }
                break;
            // Generation reads refresh the counters first, so the returned row is not older than
            // the status API's answer at that moment.
            case UriMatchCode.GENERATION:
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    if (!AddressBookDatabaseHelper.isExistTable(mDb,
                            AddressBookDatabaseHelper.Tables.GENERATION.getName())) {
                        throw new IllegalStateException("error.system_busy");
                    }

                    if (mAddressBookEventGenerationInfo == null
                            || mAddressBookEventAllChangeInfo == null) {

                        eResult updateRst = updateEntryGeneration(3L);
                        if (updateRst != eResult.UPDATED_OR_ALREADY_NEWEST) {
                            throw new IllegalStateException("error.system_busy");
                        }
                    }
                    SelectionBuilder builder = buildExpandedSelection(uri, matchCode).where(selection, selectionArgs);
                    c = builder.query(mDb, projection, sortOrder);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InternalError("error.sql_exception");
                }
                break;
            default:
                throw new UnsupportedOperationException("query uri: " + uri);
        }
        return c;
    }


    /**
     * One row per DbEntry in set order, with cells taken from the entry's cached column strings; a
     * column missing from the map yields null. The row array is reused, which works because
     * MatrixCursor.addRow copies the values.
     */
    private Cursor getAccecibleCursor(String[] projection, Set<DbEntry> accessibleEntryIdList) {

        MatrixCursor mc = new MatrixCursor(projection);
        String[] row = new String[projection.length];

        for (DbEntry entry: accessibleEntryIdList) {
            for (int i = 0; i < projection.length; i++) {
                row[i] = entry.columnDataMap.get(projection[i]);
            }
            mc.addRow(row);
        }

        return mc;
    }

    /**
     * Finds the caller's accessible entries by running an entries query through query itself, then
     * keeps only those IDs in each group's lists. The input cursor is always closed here, and the
     * result has the same columns in the same order.
     */
    private Cursor queryGroupWithoutUnrelatedAcl(Cursor c, String[] projection, String authorizedUser, Uri uri) {


        long s = System.currentTimeMillis();
        MatrixCursor mc = new MatrixCursor(projection);

        String addressKind = uri.getQueryParameter(QUERY_PARAM.addressKind);
        String hasEmail = uri.getQueryParameter(QUERY_PARAM.hasEmail);
        String hasFolder = uri.getQueryParameter(QUERY_PARAM.hasFolder);
        String hasFaxNum = uri.getQueryParameter(QUERY_PARAM.hasFaxNum);
        String hasIFaxNum = uri.getQueryParameter(QUERY_PARAM.hasIFaxNum);
        String application = uri.getQueryParameter(QUERY_PARAM.application);

        // The inner query gets the already resolved user, includeGroups=1 and the same destination
        // filters. No tagId is passed, so tags do not narrow group members.
        final Uri.Builder b = AddressBookContract.BASE_CONTENT_URI.buildUpon()
                .appendPath("entries")
                .appendQueryParameter(QUERY_PARAM.authorizedUser, authorizedUser)
                .appendQueryParameter(QUERY_PARAM.includeGroups, "1");

        if (!TextUtils.isEmpty(addressKind)) {
            b.appendQueryParameter(QUERY_PARAM.addressKind, addressKind);
        }
        if (!TextUtils.isEmpty(hasEmail)) {
            b.appendQueryParameter(QUERY_PARAM.hasEmail, hasEmail);
        }
        if (!TextUtils.isEmpty(hasFolder)) {
            b.appendQueryParameter(QUERY_PARAM.hasFolder, hasFolder);
        }
        if (!TextUtils.isEmpty(hasFaxNum)) {
            b.appendQueryParameter(QUERY_PARAM.hasFaxNum, hasFaxNum);
        }
        if (!TextUtils.isEmpty(hasIFaxNum)) {
            b.appendQueryParameter(QUERY_PARAM.hasIFaxNum, hasIFaxNum);
        }
        if (!TextUtils.isEmpty(application)) {
            b.appendQueryParameter(QUERY_PARAM.application, application);
        }
        final Uri uri2 = b.build();


        // entries (including groups) the user may see; no match leaves the set empty
        Set<String> allAccessibleEntriesAuto = new LinkedHashSet<String>();
        Cursor c2 = null;
        try {
            // A no-match or no-permission result leaves the set empty, so every group then shows
            // zero members. Busy or SQL errors from the inner query propagate to the caller.
            c2 = query(uri2, new String[]{"entryId"}, null, null, null);
            if (c2.moveToFirst()) {
                do {
                    allAccessibleEntriesAuto.add(c2.getString(0));
                } while (c2.moveToNext());
            }
        } catch (SQLiteAbortException e) {
        } finally {
            if (c2 != null) {
                c2.close();
            }
        }
        try {
            if (c.moveToFirst()) {

                ArrayList<String> accessibleEntryList = new ArrayList<String>();
                ArrayList<String> accessibleEntryListExpanded = new ArrayList<String>();
                ArrayList<String> entryListAll = new ArrayList<String>();
                ArrayList<String> entryListExpandedAll = new ArrayList<String>();

                do {
                    accessibleEntryList.clear();
                    accessibleEntryListExpanded.clear();
                    entryListAll.clear();
                    entryListExpandedAll.clear();

                    // Lists are stored comma-joined. For example, entryListAll "12,15,30" with
                    // accessible IDs {12,30} gives entryList "12,30" and entryNum 2.
                    String strEntryListAll = c.getString(c.getColumnIndexOrThrow("entryListAll"));
                    String strEntryListExpandedAll = c.getString(c.getColumnIndexOrThrow("entryListExpandedAll"));
                    if (strEntryListAll != null) {
                        entryListAll.addAll(Arrays.asList(strEntryListAll.split(",")));
                    }
                    if (strEntryListExpandedAll != null) {
                        entryListExpandedAll.addAll(Arrays.asList(strEntryListExpandedAll.split(",")));
                    }


                    for (String entryId: entryListAll) {
                        if (allAccessibleEntriesAuto.contains(entryId)) {
                            accessibleEntryList.add(entryId);
                        }
                    }
                    for (String entryId: entryListExpandedAll) {
                        if (allAccessibleEntriesAuto.contains(entryId)) {
                            accessibleEntryListExpanded.add(entryId);
                        }
                    }


                    // Comparing i with column indexes works because c was queried with this same
                    // projection, so positions line up. entryNum and entryNumAcl both receive the
                    // accessible count, and the All columns keep the stored values.
                    List<String> newColumns = new ArrayList<>();
                    for (int i = 0; i < projection.length; i++) {
                        if (i == c.getColumnIndexOrThrow("entryList")) {
                            // An ArrayList prints as "[12, 30]", so removing brackets and spaces
                            // gives the stored form "12,30"; an empty list gives "".
                            String result = accessibleEntryList.toString().replace("[", "").replace("]", "").replace(" ", "");
                            newColumns.add(result);
                        } else if (i == c.getColumnIndexOrThrow("entryNum") ||
                                i == c.getColumnIndexOrThrow("entryNumAcl")) {
                            newColumns.add(String.valueOf(accessibleEntryList.size()));
                        } else if (i == c.getColumnIndexOrThrow("entryListExpanded")) {
                            String result = accessibleEntryListExpanded.toString().replace("[", "").replace("]", "").replace(" ", "");
                            newColumns.add(result);
                        } else if (i == c.getColumnIndexOrThrow("entryNumExpanded")) {
                            newColumns.add(String.valueOf(accessibleEntryListExpanded.size()));
                        } else {
                            newColumns.add(c.getString(i));
                        }
                    }

                    mc.addRow(newColumns.toArray(new String[0]));

                } while (c.moveToNext());
            }
        } finally {
            // Closes the database cursor passed in; callers must not use it afterwards.
            if (c != null) {
                long time = System.currentTimeMillis() - s;
                Log.i(TAG, "queryGroupWithoutUnrelatedAcl time:" + time + "oldNum:" + c.getCount() + " newNum:" + mc.getCount());
                c.close();
            }
        }
        return mc;
    }

    /**
     * Edits the set in place and keeps each entry only if some rule allows it. ACL-free entries
     * stay for everyone and "admin" keeps all. Guest-like callers keep only ACL-free ones. Other
     * callers keep an entry when they or a group containing them are in its read ACL, and for
     * non-group entries also when it is their own entry.
     */
    private void removeUnrelatedAclFromEntryList(String authorizedUser, Set<DbEntry> accessibleEntryList) {

        long s = System.currentTimeMillis();
        long startSize = accessibleEntryList.size();
        boolean isAuthUser = CertificationStatus.getInstance().isAuthUser();
        // The logged-in user's entry ID as a string, for comparison with the string IDs held in
        // the ACL map and group lists.
        String authUserEntryId = String.valueOf(CertificationStatus.getInstance().getEntryId());
        boolean isUserAdmin = CertificationStatus.getInstance().isUserAdminLogin();

        Set<DbEntry> candidates = new LinkedHashSet<DbEntry>();
        candidates.addAll(accessibleEntryList);
        // Iterates a copy so entries can be removed from the caller's set during the loop.
        for (DbEntry entry: candidates) {

            synchronized (mAclFreeEntrySet) {
                if (mAclFreeEntrySet.contains(entry.entryId)) {
                    continue;
                }
            }

            // Guest-like callers reach the removal at the end unless the entry was ACL-free.
            if ("guest".equals(authorizedUser) ||
                    "scanAuthOff".equals(authorizedUser) ||
                    "faxAuthOff".equals(authorizedUser)) {
                // guest-like users only see ACL-free entries
            } else {
                // entryKind is never null for synced entries, because the entry sync replaces a
                // missing list with an empty one before caching.
                if (entry.data.entryKind.contains("group")) {
                    if ("admin".equals(authorizedUser)) {
                        continue;
                    }
                    if ("auto".equals(authorizedUser)) {
                        // An authenticated "auto" caller keeps a group entry only through its read
                        // ACL. An unauthenticated one keeps it only when logged in as user admin.
                        if (isAuthUser) {
                            Set<String> readAclEntries;

                            {
                                synchronized (mAclEntrySet) {
                                    readAclEntries = mAclEntrySet.get(entry.entryId);
                                }
                            }
                            // An entry with no ACL record is removed. For example, with read ACL
                            // {7, 90} and group 90 holding [3, 5], user 5 keeps the entry through
                            // the group and user 8 loses it.
                            if (readAclEntries != null) {
                                if (readAclEntries.contains(authUserEntryId)) {
                                    continue;
                                }
                                Set<String> groupEntries = new HashSet<String>();
                                for (String readAclEntryId: readAclEntries) {
                                    CopyOnWriteArrayList<String> tmpGroupEntries = mGroupEntryList.get(readAclEntryId);
                                    if (tmpGroupEntries != null) {
                                        groupEntries.addAll(tmpGroupEntries);
                                    }
                                }
                                if (groupEntries.contains(authUserEntryId)) {
                                    continue;
                                }
                            }
                        } else {
                            if (isUserAdmin) {
                                continue;
                            }
                        }
                    } else {
                        // For a numeric caller on a group entry, the caller string is compared as
                        // given against ACL IDs and group members.
                        try {

                            Set<String> readAclEntries;
                            {
                                synchronized (mAclEntrySet) {
                                    readAclEntries = mAclEntrySet.get(entry.entryId);
                                }
                            }
                            if (readAclEntries != null) {
                                if (readAclEntries.contains(authorizedUser)) {
                                    continue;
                                }

                                Set<String> groupEntries = new HashSet<String>();
                                for (String readAclEntryId: readAclEntries) {
                                    CopyOnWriteArrayList<String> tmpGroupEntries = mGroupEntryList.get(readAclEntryId);
                                    if (tmpGroupEntries != null) {
                                        groupEntries.addAll(tmpGroupEntries);
                                    }
                                }
                                if (groupEntries.contains(authorizedUser)) {
                                    continue;
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "removeUnrelatedAclFromEntryList invalid authorizedUser:" + authorizedUser + ". [user] selected.");
                            throw new InvalidParameterException("error.invalid_query");
                        }
                    }
                } else {
                    if ("admin".equals(authorizedUser)) {
                        continue;
                    }
                    if ("auto".equals(authorizedUser)) {
                        // Non-group entries add one more rule: a user always sees their own entry.
                        if (entry.entryId.equals(authUserEntryId)) {
                            continue;
                        }
                        if (isAuthUser) {
                            Set<String> readAclEntries;
                            {
                                synchronized (mAclEntrySet) {
                                    readAclEntries = mAclEntrySet.get(entry.entryId);
                                }
                            }
                            if (readAclEntries != null) {
                                if (readAclEntries.contains(authUserEntryId)) {
                                    continue;
                                }
                                Set<String> groupEntries = new HashSet<String>();
                                for (String readAclEntryId: readAclEntries) {
                                    CopyOnWriteArrayList<String> tmpGroupEntries = mGroupEntryList.get(readAclEntryId);
                                    if (tmpGroupEntries != null) {
                                        groupEntries.addAll(tmpGroupEntries);
                                    }
                                }
                                if (groupEntries.contains(authUserEntryId)) {
                                    continue;
                                }
                            }
                        } else {
                            if (isUserAdmin) {
                                continue;
                            }
                        }
                    } else {
                        // Non-group entries need a numeric caller. Text that is not a number, and
                        // is not one of the keywords handled above, ends the query with
                        // InvalidParameterException.
                        try {
                            long authorizedUserEntryId = Long.valueOf(authorizedUser);
                            if (entry.entryId.equals(String.valueOf(authorizedUserEntryId))) {
                                continue;
                            }

                            Set<String> readAclEntries;
                            {
                                synchronized (mAclEntrySet) {
                                    readAclEntries = mAclEntrySet.get(entry.entryId);
                                }
                            }
                            if (readAclEntries != null) {
                                if (readAclEntries.contains(authorizedUser)) {
                                    continue;
                                }

                                Set<String> groupEntries = new HashSet<String>();
                                for (String readAclEntryId: readAclEntries) {
                                    CopyOnWriteArrayList<String> tmpGroupEntries = mGroupEntryList.get(readAclEntryId);
                                    if (tmpGroupEntries != null) {
                                        groupEntries.addAll(tmpGroupEntries);
                                    }
                                }
                                if (groupEntries.contains(authorizedUser)) {
                                    continue;
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "removeUnrelatedAclFromEntryList invalid authorizedUser:" + authorizedUser + ". [auto] selected.");
                            throw new InvalidParameterException("error.invalid_query");
                        }

                    }
                }
            }
            // Reached only when no rule above continued the loop.
            accessibleEntryList.remove(entry);
        }

        Log.i(TAG, "removeUnrelatedAclFromEntryList time:" + (System.currentTimeMillis() - s)
                + " oldNum:" + startSize
                + " newNum:" + accessibleEntryList.size()
                + " curUserEntryId:" + authUserEntryId);

    }


    /**
     * Only non-group entries from the ACL-filtered user set are used as the member list. Both sets
     * are then checked against that same list, so groups in the admin set are judged by the
     * members this caller can see.
     */
    private void removeUnrelatedGroupsFromEntryList(
            Uri uri, Set<DbEntry> accessibleEntryList, Set<DbEntry> accessibleAdminEntryList) {

        long s = System.currentTimeMillis();
        int startSize = accessibleEntryList.size();

        Set<String> entryList = new LinkedHashSet<String>();
        for (DbEntry entry: accessibleEntryList) {
            if (entry.data.entryKind == null ||
                    !entry.data.entryKind.contains("group")) {
                entryList.add(entry.data.entryId);
            }
        }

        actRemoveUnrelatedGroupsFromEntryList(uri, entryList, accessibleEntryList);
        actRemoveUnrelatedGroupsFromEntryList(uri, entryList, accessibleAdminEntryList);

        Log.i(TAG, "removeUnrelatedGroupsFromEntryList time:" + (System.currentTimeMillis() - s)
                + " oldNum:" + startSize
                + " newNum:" + accessibleEntryList.size());

    }


    /**
     * Keeps every non-group entry. Groups are all kept when no destination filter (e-mail, folder,
     * fax, IP-fax) was requested. Otherwise a group stays only if a member recorded in
     * mGroupEntryList is in entryIdList, which already passed the SQL destination filters.
     */
    private void actRemoveUnrelatedGroupsFromEntryList(Uri uri, Set<String> entryIdList, Set<DbEntry> accessibleEntryList) {
        String hasEmail = uri.getQueryParameter(QUERY_PARAM.hasEmail);
        String hasFolder = uri.getQueryParameter(QUERY_PARAM.hasFolder);
        String hasFaxNum = uri.getQueryParameter(QUERY_PARAM.hasFaxNum);
        String hasIFaxNum = uri.getQueryParameter(QUERY_PARAM.hasIFaxNum);

        Set<DbEntry> candidate = new LinkedHashSet<DbEntry>();
        candidate.addAll(accessibleEntryList);
        for (DbEntry entry: candidate) {
            boolean accessible = false;

            String groupId = entry.data.entryId;
            boolean orgIsGroup = entry.data.entryKind.contains("group");

            if (orgIsGroup == false) {
                accessible = true;
            } else {
                if (TextUtils.isEmpty(hasEmail) &&
                        TextUtils.isEmpty(hasFolder) &&
                        TextUtils.isEmpty(hasFaxNum) &&
                        TextUtils.isEmpty(hasIFaxNum)) {
                    accessible = true;
                } else {
                    if (entryIdList.size() < 0) {
                    } else {
                        // a group stays when at least one of its members is in the filtered list
                        CopyOnWriteArrayList<String> entryListInGroups = mGroupEntryList.get(groupId);
                        boolean isAllEntryAvailable = false;
                        // For example, with hasEmail=1, group 90 holding [3, 5] and only entry 5
                        // in the list, group 90 is kept. A group that is missing from the map is
                        // logged and then removed.
                        if (entryListInGroups != null) {
                            for (String entryInGroup: entryListInGroups) {
                                if (entryIdList.contains(entryInGroup)) {
                                    isAllEntryAvailable = true;
                                    break;
                                }
                            }
                        } else {
                            Log.w(TAG, "removeUnrelatedGroupsFromEntryList group But mGroupEntryList has nokey key:" + groupId);
                        }

                        if (isAllEntryAvailable) {
                            accessible = true;
                        }
                    }
                }
            }
            if (!accessible) {
                accessibleEntryList.remove(entry);
            }
        }
    }


    /**
     * Applies the same tag rule to both sets, so the not_matched and no_permission outcome
     * reflects the tag as well.
     */
    private void removeUnrelatedTagsFromEntryList(String tagIdStr,
                                                  Set<DbEntry> accessibleEntryIdList, Set<DbEntry> accessibleAdminEntryIdList) {

        long s = System.currentTimeMillis();
        int startSize = accessibleEntryIdList.size();

        actRemoveUnrelatedTagsFromEntryList(tagIdStr, accessibleEntryIdList);
        actRemoveUnrelatedTagsFromEntryList(tagIdStr, accessibleAdminEntryIdList);

        Log.i(TAG, "removeUnrelatedTagsFromEntryList time:" + (System.currentTimeMillis() - s)
                + " oldNum:" + startSize
                + " newNum:" + accessibleEntryIdList.size());
    }


    /**
     * Uses the tag IDs that setTag2Entry cached on each DbEntry. tagId 0 or absent keeps
     * everything, 1 keeps common-tag members, and 2–11, 12–21 and 22–26 match the entry's tag in
     * that set. Any other value, such as 30, removes every entry.
     */
    private void actRemoveUnrelatedTagsFromEntryList(String tagIdStr, Set<DbEntry> accessibleEntryIdList) {
        int tagId = 0;
        if (!TextUtils.isEmpty(tagIdStr)) {
            tagId = Integer.valueOf(tagIdStr);
        }

        // Removing from the caller's LinkedHashSet keeps its order, so iterating an unordered copy
        // does not matter.
        Set<DbEntry> candidate = new HashSet<DbEntry>();
        candidate.addAll(accessibleEntryIdList);
        for (DbEntry entry: candidate) {
            boolean accessible = false;

            if (tagId == 0) {
                accessible = true;
            } else if (tagId == 1) {
                if (entry.isInTagCommon) {
                    accessible = true;
                }
            } else if (tagId >= 2 && tagId <= 11) {
                if (entry.tagSet1Id == tagId) {
                    accessible = true;
                }
            } else if (tagId >= 12 && tagId <= 21) {
                if (entry.tagSet2Id == tagId) {
                    accessible = true;
                }
            } else if (tagId >= 22 && tagId <= 26) {
                if (entry.tagSet3Id == tagId) {
                    accessible = true;
                }
            }

            if (!accessible) {
                accessibleEntryIdList.remove(entry);
            }
        }
    }


    public void loggingAll(SQLiteDatabase db, String tableName) {

        if (!prepareDb()) {
            return;
        }


    }

    private void loggingAllEntry() {
        loggingAll(mDb, AddressBookDatabaseHelper.Tables.ENTRIES.getName());
    }


    /**
     * Table and optional ID condition from the URI path only, with no query parameters. The sync
     * code and deletes use it as a base for writes.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int matchCode = mUriMatcher.match(uri);
        switch (matchCode) {
            case UriMatchCode.ENTRIES:
                return builder.table(AddressBookDatabaseHelper.Tables.ENTRIES.getName());
            case UriMatchCode.ENTRIES_ID:
                final String entryId = uri.getPathSegments().get(1);
                return builder.table(AddressBookDatabaseHelper.Tables.ENTRIES.getName()).where(
                        "entryId = ?", entryId);
            case UriMatchCode.TAGS:
                return builder.table(AddressBookDatabaseHelper.Tables.TAGS.getName());
            case UriMatchCode.TAGS_ID:
                final String id = uri.getPathSegments().get(1);
                return builder.table(AddressBookDatabaseHelper.Tables.TAGS.getName()).where(
                        "tagId = ?", id);
            case UriMatchCode.GROUPS:
                return builder.table(AddressBookDatabaseHelper.Tables.GROUPS.getName());
            case UriMatchCode.GROUPS_ID:
                final String groupId = uri.getPathSegments().get(1);
                return builder.table(AddressBookDatabaseHelper.Tables.GROUPS.getName()).where(
                        "groupId = ?", groupId);
            case UriMatchCode.GENERATION:
                return builder.table(AddressBookDatabaseHelper.Tables.GENERATION.getName());
            default:
                throw new UnsupportedOperationException("buildSimpleSelection uri: " + uri);
        }
    }

    /**
     * Read-side builder: besides the path ID, entry URIs turn the entryId, addressKind and has*
     * query parameters into conditions. Other tables take only the path ID.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int matchCode) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (matchCode) {
            case UriMatchCode.ENTRIES:
            case UriMatchCode.ENTRIES_ID:

                final String queryEntryId = uri.getQueryParameter(QUERY_PARAM.entryId);
                final String queryTagId = uri.getQueryParameter(QUERY_PARAM.tagId);

                final String addressKind = uri.getQueryParameter(QUERY_PARAM.addressKind);
                final String hasEmail = uri.getQueryParameter(QUERY_PARAM.hasEmail);
                final String hasFolder = uri.getQueryParameter(QUERY_PARAM.hasFolder);
                final String hasFaxNum = uri.getQueryParameter(QUERY_PARAM.hasFaxNum);
                final String hasIFaxNum = uri.getQueryParameter(QUERY_PARAM.hasIFaxNum);
                final String queryIncludeGroups = uri.getQueryParameter(QUERY_PARAM.includeGroups);

                // When both a query entryId and a path ID are given, both conditions apply.
                if (!TextUtils.isEmpty(queryEntryId)) {
                    builder.where("entryId = ?", queryEntryId);
                }

                if (matchCode == UriMatchCode.ENTRIES_ID) {
                    final String entryId = uri.getPathSegments().get(1);
                    builder.where("entryId = ?", entryId);
                }

                // A value containing "address" takes precedence. For example, "address,sender"
                // gives only entryKind_address = 1, and a value with neither word adds no
                // condition.
                if (!TextUtils.isEmpty(addressKind)) {
                    if (addressKind.contains(QUERY_PARAM.kind_address)) {
                        builder.where("entryKind_address = ?", "1");
                    } else if (addressKind.contains("sender")) {
                        builder.where("entryKind_sender = ?", "1");
                    }
                }


                // requested destination kinds are OR-ed together
                {
                    // For example, hasEmail=1 with hasIFaxNum=1 gives "((mailData_usage_mail = ?)
                    // OR (mailData_usage_ifax = ?))" with arguments "1" and "1". When nothing was
                    // requested, the built "()" is thrown away because no argument was added.
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append("(");
                    ArrayList<String> strArgs = new ArrayList<String>();
                    if ("1".equals(hasEmail)) {
                        strBuilder.append("(").append("mailData_usage_mail").append(" = ?").append(")");
                        strArgs.add("1");
                    }
                    if ("1".equals(hasFolder)) {
                        if (strArgs.size() > 0) {
                            strBuilder.append(" OR ");
                        }
                        strBuilder.append("(").append("folderData_protocolType").append(" != ?").append(")");
                        strArgs.add("");
                    }
                    if ("1".equals(hasFaxNum)) {
                        if (strArgs.size() > 0) {
                            strBuilder.append(" OR ");
                        }
                        strBuilder.append("(").append("faxData_faxNumber").append(" != ?").append(")");
                        strArgs.add("");
                    }
                    if ("1".equals(hasIFaxNum)) {
                        if (strArgs.size() > 0) {
                            strBuilder.append(" OR ");
                        }
                        strBuilder.append("(").append("mailData_usage_ifax").append(" = ?").append(")");
                        strArgs.add("1");
                    }
                    strBuilder.append(")");
                    if (strArgs.size() > 0) {
                        builder.where(strBuilder.toString(), strArgs.toArray(new String[0]));
                    }
                }

                return builder.table(AddressBookDatabaseHelper.Tables.ENTRIES.getName());

            case UriMatchCode.TAGS:
            case UriMatchCode.TAGS_ID:
                if (matchCode == UriMatchCode.TAGS_ID) {
                    final String id = uri.getPathSegments().get(1);
                    builder.where("tagId = ?", id);
                }
                return builder.table(AddressBookDatabaseHelper.Tables.TAGS.getName());
            case UriMatchCode.GROUPS:
            case UriMatchCode.GROUPS_ID:
                if (matchCode == UriMatchCode.GROUPS_ID) {
                    final String groupId = uri.getPathSegments().get(1);
                    builder.where("groupId = ?", groupId);
                }
                return builder.table(AddressBookDatabaseHelper.Tables.GROUPS.getName());
            case UriMatchCode.GENERATION:
                return builder.table(AddressBookDatabaseHelper.Tables.GENERATION.getName());
            default:
                throw new UnsupportedOperationException("buildExpandedSelection uri: " + uri);
        }
    }



    /**
     * Synchronized so that only one thread opens the database. After a failure it logs, returns
     * false, and the next call starts over with a new helper. Callers test the result and skip or
     * fail their work when it is false.
     */
    public synchronized boolean prepareDb() {

        if (!mIsReady) {

            Log.i(TAG, "prepareDb start.");
            String pass = "";
            mDbHelper = new AddressBookDatabaseHelper(mContext, null);
            try {
                mDb = mDbHelper.getWritableDatabase(pass);
                mIsReady = true;
                Log.i(TAG, "prepareDb Completed");
            } catch (SQLException e) {
                Log.i(TAG, "prepareDb Failed. SQLException");
                e.printStackTrace();
            } catch (Exception e) {
                Log.i(TAG, "prepareDb Failed. e:" + e);
                e.printStackTrace();
            }
        }
        return mIsReady;
    }

    /**
     * Closes and forgets the handle; the next prepareDb reopens it. Tasks already running keep the
     * field value they read, and may use a closed database.
     */
    public synchronized void closeDb() {

        if (mIsReady) {

            if (mDb != null) {
                mDb.close();
                mDb = null;
            }
            mDbHelper = null;

            mIsReady = false;

            Log.i(TAG, "closeDb Completed");
        }
    }

    /**
     * Deletes every row of the entries table with no condition, then notifies observers. The
     * caches stay as they are until the next entry sync replaces them.
     */
    private void deleteAllUsersData() {

        Log.i(TAG, "deleteAllUsersData. ALL USERS DATA WILL BE DELETED!!");

        final Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon()
                .appendPath("entries")
                .build();

        SelectionBuilder builder = buildSimpleSelection(uri);
        if (prepareDb()) {
            builder.delete(mDb);
            notifyDatabaseChanged(uri);
        }
    }


    /**
     * Asks the SDK service to start delivering change events. Naming mBroadcastReceiver as the
     * result receiver makes the final result return to it with this action, and the empty initial
     * bundle gives the receiver result extras to read.
     */
    private void registAsyncAddressbookEvent() {

        Intent intent = new Intent(RECEIVE_ADDRESSBOOK_EVENT.action);
        intent.putExtra(RECEIVE_ADDRESSBOOK_EVENT.keyProductId, "0");
        intent.putExtra(RECEIVE_ADDRESSBOOK_EVENT.keyRcvSetting, true);

        mContext.sendOrderedBroadcast(
                intent,
                null,
                mBroadcastReceiver,
                null,
                0,
                null,
                new Bundle());
    }

    /**
     * Same request with the receive setting false and no result receiver, so its outcome is not
     * observed.
     */
    private void unregistAsyncAddressbookEvent() {

        Intent intent = new Intent(RECEIVE_ADDRESSBOOK_EVENT.action);
        intent.putExtra(RECEIVE_ADDRESSBOOK_EVENT.keyProductId, "0");
        intent.putExtra(RECEIVE_ADDRESSBOOK_EVENT.keyRcvSetting, false);

        mContext.sendOrderedBroadcast(
                intent,
                null,
                null,
                null,
                0,
                null,
                new Bundle());
    }


    /**
     * mExecutorSyncCtl runs the ACL, group and entry syncs one at a time in submit order, tags
     * have their own single thread, and the cached pool serves generation waits and
     * saveGeneration. A reboot notice replaces all three, so each use reads the field fresh.
     */
    ExecutorService mExecutorSyncCtl;
    ExecutorService mExecutorSyncCtlTag;
    ExecutorService mExecutorWebApiMulti;

    /**
     * Pages through the controller's entries into local lists, then under the write lock writes
     * the database, updates the cached DbEntry objects and refreshes their tags. Afterwards it
     * notifies observers and has other components erase data for entries that no longer exist. A
     * disconnect or interrupt returns before any cache or table change.
     */
    public void syncEntryFromCtl2Panel() {

        if (!prepareDb()) {
            return;
        }

        final Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon()
                .appendPath("entries")
                .build();
        Log.i(TAG, "syncEntry C");
        mExecutorSyncCtl.submit(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "syncEntry S");
                long s = System.currentTimeMillis();
                String startGen = mAddressBookEventGenerationInfo;
                String startAll = mAddressBookEventAllChangeInfo;

                // Skips the whole run when this generation was already loaded. A null generation
                // never matches, so the sync runs.
                if (mAddressBookEventGenerationInfo != null &&
                        TextUtils.equals(mAddressBookEventGenerationInfo,
                                mLastUpdatedGenerationMap.get("entries"))) {
                    Log.i(TAG, "syncEntry E notUpdated.");
                    return;
                }

                List<Long> entryIdList = new ArrayList<Long>();

                List<EntriesData> entriesDataList = new ArrayList<EntriesData>();
                Map<String, EntriesData> entryIdEntryDataMap = new HashMap<String, EntriesData>();
                Map<String, Map<String, String>> entryIdDataMapMap = new HashMap<>();
                String nextLink = null;
                int entryTotalNum = -1;

                while(true) {

                    if (!mSdkServiceConnectState ||
                            !mIsControllerRebootFinished) {

                        Log.i(TAG, "syncEntry E num:" + mEntryTotalNum);
                        return;
                    }

                    // Each pass from the first page resets the total, which is read again from
                    // that first page's entryNum.
                    if (nextLink == null) {
                        entryTotalNum = -1;
                    }

                    if (mAddressBookEventGenerationInfo == null) {

                        eResult updateRst = updateEntryGeneration();
                        if (updateRst == eResult.UPDATED_OR_ALREADY_NEWEST) {
                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;
                        }
                    }


                    try {

                        String json = mSmartSdkClient.getAllEntries(nextLink);
                        // A null response or parse result retries the same page at once, without a
                        // pause.
                        if (json == null) {
                            continue;
                        }
                        Entries obj = null;
                        obj = mGson.fromJson(json, Entries.class);
                        if (obj == null) {
                            continue;
                        }

                        if (nextLink == null) {
                            entryTotalNum = obj.entryNum;
                        }

                        if (obj.entriesData != null) {

                            for (EntriesData data: obj.entriesData) {
                                if (data == null || data.entryId == null) {
                                    continue;
                                }

                                // Missing sub-objects are replaced with empty ones, so later code,
                                // including the cached column map and the ACL filter's
                                // entryKind.contains, can read them without null checks.
                                if (data.entryKind == null) {
                                    data.entryKind = new ArrayList<>();
                                }
                                if (data.userCodeData == null) {
                                    data.userCodeData = new EntriesData.UserCodeData();
                                }
                                if (data.mailData == null) {
                                    data.mailData = new EntriesData.MailData();
                                    data.mailData.usage = new ArrayList<>();
                                    data.mailData.sendViaSmtp = false;
                                }
                                if (data.faxData == null) {
                                    data.faxData = new EntriesData.FaxData();
                                    data.faxData.internationalTxMode = false;
                                }
                                if (data.folderData == null) {
                                    data.folderData = new EntriesData.FolderData();
                                }
                                if (data.protectionData == null) {
                                    data.protectionData = new EntriesData.ProtectionData();
                                    data.protectionData.protectionObjectData = new EntriesData.ProtectionObjectData();
                                    data.protectionData.protectionObjectData.folderDestination = false;
                                    data.protectionData.protectionObjectData.sender = false;
                                }
                                if (data.certificateData == null) {
                                    data.certificateData = new EntriesData.CertificateData();
                                }
                                if (data.folderAuthData == null) {
                                    data.folderAuthData = new EntriesData.FolderAuthData();
                                    data.folderAuthData.folderSelect = false;
                                }
                                if (data.lockOut== null) {
                                    data.lockOut = false;
                                }


                                entryIdEntryDataMap.put(data.entryId, data);
                                entryIdList.add(Long.valueOf(data.entryId));


                                entriesDataList.add(data);


                                // column values kept in memory for cursors built without the DB
                                Map<String, String> dataMap = new HashMap<String, String>();

                                // Values are kept as strings for MatrixCursor rows: booleans as
                                // "1" or "0" and lists comma-joined. For example, entryKind
                                // ["address", "group"] becomes "address,group" with
                                // entryKind_group "1".
                                dataMap.put("entryId", data.entryId);
                                dataMap.put("registrationNumber", String.valueOf(data.registrationNumber));
                                dataMap.put("keyDisplay", data.keyDisplay);
                                dataMap.put("name", data.name);
                                dataMap.put("phoneticName", data.phoneticName);
                                dataMap.put("selectLine", data.selectLine);
                                dataMap.put("entryKind", data.entryKind.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                dataMap.put("entryKind_address", data.entryKind.contains("address") ? "1" : "0");
                                dataMap.put("entryKind_sender", data.entryKind.contains("sender") ? "1" : "0");
                                dataMap.put("entryKind_group", data.entryKind.contains("group") ? "1" : "0");
                                dataMap.put("userCodeData_loginUserName", data.userCodeData.loginUserName);
                                dataMap.put("mailData_mailAddress", data.mailData.mailAddress);
                                dataMap.put("mailData_sendViaSmtp", data.mailData.sendViaSmtp ? "1" : "0");
                                dataMap.put("mailData_usage", data.mailData.usage.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                dataMap.put("mailData_usage_mail", data.mailData.usage.contains("mail") ? "1" : "0");
                                dataMap.put("mailData_usage_ifax", data.mailData.usage.contains("ifax") ? "1" : "0");
                                dataMap.put("faxData_faxNumber", data.faxData.faxNumber);
                                dataMap.put("faxData_internationalTxMode", data.faxData.internationalTxMode ? "1" : "0");
                                dataMap.put("faxData_subCode", data.faxData.subCode);
                                dataMap.put("faxData_sid", data.faxData.sid);
                                dataMap.put("faxData_sepCode", data.faxData.sepCode);
                                dataMap.put("faxData_pwd", data.faxData.pwd);
                                dataMap.put("faxData_uui", data.faxData.uui);
                                dataMap.put("faxData_subAddress", data.faxData.subAddress);
                                dataMap.put("folderData_protocolType", data.folderData.protocolType);
                                dataMap.put("folderData_serverName", data.folderData.serverName);
                                dataMap.put("folderData_japaneseCharCode", data.folderData.japaneseCharCode);
                                dataMap.put("folderData_portNumber", String.valueOf(data.folderData.portNumber));
                                dataMap.put("folderData_path", data.folderData.path);
                                dataMap.put("folderData_connectionType", data.folderData.connectionType);
                                dataMap.put("protectionData_protectionCode", data.protectionData.protectionCode);
                                dataMap.put("protectionData_protectionObjectData_sender", data.protectionData.protectionObjectData.sender ? "1" : "0");
                                dataMap.put("protectionData_protectionObjectData_folderDestination", data.protectionData.protectionObjectData.folderDestination ? "1" : "0");
                                dataMap.put("lockOut", data.lockOut ? "1" : "0");
                                dataMap.put("certificateData_encryption", data.certificateData.encryption);

                                dataMap.put("generationInfo", startGen);
                                dataMap.put("allChangeInfo", startAll);
                                entryIdDataMapMap.put(data.entryId, dataMap);
                            }
                        }

                        // Because && binds tighter than ||, this reads as a known generation that
                        // changed or a known all-change counter that changed. Either one drops
                        // everything collected and restarts from the first page, so the cache
                        // never mixes pages from two generations.
                        if (startGen != null && !TextUtils.equals(startGen, mAddressBookEventGenerationInfo) ||
                                startAll != null && !TextUtils.equals(startAll, mAddressBookEventAllChangeInfo)) {

                            Log.w(TAG, "syncEntryFromCtl2Panel generationChanged. one more....");
                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;

                            entryIdList.clear();
                            entriesDataList.clear();
                            entryIdEntryDataMap.clear();
                            entryIdDataMapMap.clear();
                            nextLink = null;
                            continue;
                        }


                        // The counters are re-read after each accepted page, so the next page is
                        // compared with the state that page was taken under.
                        startGen = mAddressBookEventGenerationInfo;
                        startAll = mAddressBookEventAllChangeInfo;
                        nextLink = obj.nextLink;

                        if (TextUtils.isEmpty(nextLink)) {
                            break;
                        }
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            Log.i(TAG, "syncEntry E num:" + mEntryTotalNum);
                            return;
                        }
                    }
                }

                // The write lock covers the database write and the cache rewrite, so a query
                // mapping IDs under the read lock waits until the set, map and tag fields are
                // consistent.
                mTotalEntrySetLock.writeLock().lock();
                try {
                    mEntryTotalNum = entryTotalNum;

                    s = System.currentTimeMillis();
                    // true makes actSyncEntryFromCtl2Panel also delete rows stamped with another
                    // generation, which removes entries gone from the controller.
                    actSyncEntryFromCtl2Panel(entriesDataList, true);
                    Log.i(TAG, "syncEntry DB end time:" + (System.currentTimeMillis() - s));

                    // Existing DbEntry objects are updated in place and new ones go into both the
                    // set and the lookup map. Each ID scans the set until it is found, so the cost
                    // grows with entries times set size.
                    for (Map.Entry<String, EntriesData> e: entryIdEntryDataMap.entrySet()) {
                        boolean updated = false;
                        for (DbEntry entry: mTotalEntrySet) {
                            if (e.getKey().equals(entry.entryId)) {
                                entry.data = e.getValue();
                                updated = true;
                                entry.generationInfo = startGen;
                                entry.allChangeInfo = startAll;
                            }
                            if (updated) {
                                break;
                            }
                        }
                        if (!updated) {
                            DbEntry entry = new DbEntry(e.getKey());
                            entry.data = e.getValue();
                            entry.generationInfo = startGen;
                            entry.allChangeInfo = startAll;
                            mTotalEntrySet.add(entry);
                            mTotalEntryHashMap.put(entry.entryId, entry);
                        }
                    }
                    // Every cached entry gets this pass's column strings. An entry absent from
                    // this pass gets null and is removed just below.
                    for (DbEntry entry: mTotalEntrySet) {
                        entry.columnDataMap = entryIdDataMapMap.get(entry.entryId);
                    }

                    // Iterates a copy so removal from the HashSet does not break the loop.
                    for (DbEntry entry: new ArrayList<DbEntry>(mTotalEntrySet)) {
                        if (!entryIdEntryDataMap.containsKey(entry.entryId)) {
                            mTotalEntrySet.remove(entry);
                        }
                    }

                    if (mAddressBookEventGenerationInfo != null) {
                        mLastUpdatedGenerationMap.put("entries", mAddressBookEventGenerationInfo);
                    }

                    // Runs while this thread already holds the write lock. ReentrantReadWriteLock
                    // lets the writer take it again, so the nested lock in setTag2Entry does not
                    // block.
                    setTag2Entry(false);
                } finally {
                    mTotalEntrySetLock.writeLock().unlock();
                }

                loggingAllEntry();

                notifyDatabaseChanged(uri);

                // Passes the full list of IDs still present, so both components can drop data kept
                // for entries that were deleted.
                PersonalizedProvider.eraseUnexistedEntryData(mContext, entryIdList);
                ApplicationACLManager.getInstance(mContext).eraseUnexistedEntryData(entryIdList);

                Log.i(TAG, "syncEntry E num:" + mEntryTotalNum);
            }
        });
    }



    /**
     * Writes each entry by updating the row with its entryId, inserting with replace if no row
     * matched, all in one transaction. A SQLiteException rolls the whole batch back and
     * propagates. With hasUcsSyncFinished, rows not stamped with the current generation are
     * deleted afterwards.
     */
    public void actSyncEntryFromCtl2Panel(List<EntriesData> entriesDataList, boolean hasUcsSyncFinished) {

        final Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon().appendPath("entries").build();

        mDb.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            for (EntriesData entriesData : entriesDataList) {
                values.clear();

                // Rows are stamped with the counters current at write time, and the delete after
                // the transaction compares against the same generation field.
                values.put("generationInfo", mAddressBookEventGenerationInfo);
                values.put("allChangeInfo", mAddressBookEventAllChangeInfo);

                // Boolean values are bound by SQLite as 1 or 0, which is what the read-side
                // conditions such as entryKind_group = ? with "1" compare against.
                values.put("entryId", Long.valueOf(entriesData.entryId));
                values.put("registrationNumber", entriesData.registrationNumber);
                values.put("keyDisplay", entriesData.keyDisplay);
                values.put("name", entriesData.name);
                values.put("phoneticName", entriesData.phoneticName);
                values.put("displayPriority", entriesData.displayPriority);
                values.put("selectLine", entriesData.selectLine);

                if (entriesData.entryKind != null) {
                    values.put("entryKind", entriesData.entryKind.toString().replace("[", "").replace("]", "").replace(" ", ""));
                    values.put("entryKind_address", entriesData.entryKind.contains("address"));
                    values.put("entryKind_sender", entriesData.entryKind.contains("sender"));
                    values.put("entryKind_group", entriesData.entryKind.contains("group"));
                } else {
                    values.put("entryKind", "");
                    values.put("entryKind_address", false);
                    values.put("entryKind_sender", false);
                    values.put("entryKind_group", false);
                }
                if (entriesData.userCodeData != null) {
                    values.put("userCodeData_loginUserName", entriesData.userCodeData.loginUserName);
                } else {
                    values.put("userCodeData_loginUserName", "");
                }
                if (entriesData.mailData != null) {
                    values.put("mailData_mailAddress", entriesData.mailData.mailAddress);
                    values.put("mailData_sendViaSmtp", entriesData.mailData.sendViaSmtp);

                    if (entriesData.mailData.usage != null) {
                        values.put("mailData_usage", entriesData.mailData.usage.toString().replace("[", "").replace("]", "").replace(" ", ""));
                        values.put("mailData_usage_mail", entriesData.mailData.usage.contains("mail"));
                        values.put("mailData_usage_ifax", entriesData.mailData.usage.contains("ifax"));
                    } else {
                        values.put("mailData_usage", "");
                        values.put("mailData_usage_mail", false);
                        values.put("mailData_usage_ifax", false);
                    }
                } else {
                    values.put("mailData_mailAddress", "");
                    values.put("mailData_sendViaSmtp", false);
                    values.put("mailData_usage_mail", false);
                    values.put("mailData_usage_ifax", false);
                }
                if (entriesData.faxData != null) {
                    values.put("faxData_faxNumber", entriesData.faxData.faxNumber);
                    values.put("faxData_internationalTxMode", entriesData.faxData.internationalTxMode);
                    values.put("faxData_subCode", entriesData.faxData.subCode);
                    values.put("faxData_sid", entriesData.faxData.sid);
                    values.put("faxData_sepCode", entriesData.faxData.sepCode);
                    values.put("faxData_pwd", entriesData.faxData.pwd);
                    values.put("faxData_uui", entriesData.faxData.uui);
                    values.put("faxData_subAddress", entriesData.faxData.subAddress);
                } else {
                    values.put("faxData_faxNumber", "");
                    values.put("faxData_internationalTxMode", false);
                    values.put("faxData_subCode", "");
                    values.put("faxData_sid", "");
                    values.put("faxData_sepCode", "");
                    values.put("faxData_pwd", "");
                    values.put("faxData_uui", "");
                    values.put("faxData_subAddress", "");
                }
                if (entriesData.folderData != null) {
                    values.put("folderData_protocolType", entriesData.folderData.protocolType);
                    values.put("folderData_serverName", entriesData.folderData.serverName);
                    values.put("folderData_japaneseCharCode", entriesData.folderData.japaneseCharCode);
                    values.put("folderData_portNumber", entriesData.folderData.portNumber);
                    values.put("folderData_path", entriesData.folderData.path);
                    values.put("folderData_connectionType", entriesData.folderData.connectionType);
                } else {
                    values.put("folderData_protocolType", "");
                    values.put("folderData_serverName", "");
                    values.put("folderData_japaneseCharCode", "");
                    values.put("folderData_portNumber", 0);
                    values.put("folderData_path", "");
                    values.put("folderData_connectionType", "");
                }
                if (entriesData.protectionData != null) {
                    values.put("protectionData_protectionCode", entriesData.protectionData.protectionCode);
                    if (entriesData.protectionData.protectionObjectData != null) {
                        values.put("protectionData_protectionObjectData_sender", entriesData.protectionData.protectionObjectData.sender);
                        values.put("protectionData_protectionObjectData_folderDestination", entriesData.protectionData.protectionObjectData.folderDestination);
                    } else {
                        values.put("protectionData_protectionCode", "");
                        values.put("protectionData_protectionObjectData_sender", false);
                        values.put("protectionData_protectionObjectData_folderDestination", false);
                    }
                } else {
                    values.put("protectionData_protectionObjectData_sender", false);
                    values.put("protectionData_protectionObjectData_folderDestination", false);
                }
                values.put("lockOut", entriesData.lockOut);
                if (entriesData.certificateData != null) {
                    values.put("certificateData_encryption", entriesData.certificateData.encryption);
                } else {
                    values.put("certificateData_encryption", "");
                }


                // Tries update first so an existing row keeps columns this map does not set, such
                // as the tag columns written by setTag2Entry; insert is the fallback for new IDs.
                SelectionBuilder builder = buildSimpleSelection(uri);
                int updateNum = builder.where("entryId = ?", entriesData.entryId).
                        update(mDb, values);
                if (updateNum == 0) {
                    mDb.insertWithOnConflict(AddressBookDatabaseHelper.Tables.ENTRIES.getName(),
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }


            }
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // nothing was written: the stale rows stay and the generation is not marked current
            throw e;
        } finally {
            mDb.endTransaction();
        }

        // rows not refreshed in this generation no longer exist on the controller
        if (hasUcsSyncFinished) {
            SelectionBuilder builder = buildSimpleSelection(uri);
            int deletedNum = builder.where("generationInfo != ?", mAddressBookEventGenerationInfo).
                    delete(mDb);
            if (deletedNum > 0) {
                Log.i(TAG, "syncEntryA delete UnexistedEntry num:" + deletedNum);
            }
        }
    }


    /**
     * Pages through groups and writes each group row at once, outside any transaction. After every
     * page, success or not, it rebuilds mGroupEntryList from the groups seen so far and writes the
     * expanded member columns. On the last page it deletes rows from other generations and records
     * the generation.
     */
    public void syncGroupsFromCtl2Panel() {

        if (!prepareDb()) {
            return;
        }

        final Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon().appendPath("groups").build();
        Log.i(TAG, "syncGrp C");
        mExecutorSyncCtl.submit(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "syncGrp S");
                long s = System.currentTimeMillis();
                String startGen = mAddressBookEventGenerationInfo;
                String startAll = mAddressBookEventAllChangeInfo;

                if (mAddressBookEventGenerationInfo != null &&
                        TextUtils.equals(mAddressBookEventGenerationInfo,
                                mLastUpdatedGenerationMap.get("groups"))) {
                    Log.i(TAG, "syncGrp E notUpdated");
                    return;
                }

                String nextLink = null;
                HashMap<String, CopyOnWriteArrayList<String>> groupEntryListClosed
                        = new HashMap<String, CopyOnWriteArrayList<String>>();
                while (true) {
                    if (!mSdkServiceConnectState ||
                            !mIsControllerRebootFinished) {
                        break;
                    }

                    if (mAddressBookEventGenerationInfo == null) {

                        eResult updateRst = updateEntryGeneration();
                        if (updateRst == eResult.UPDATED_OR_ALREADY_NEWEST) {
                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;
                        }
                    }

                    try {
                        String json = mSmartSdkClient.getAllGroups(nextLink);
                        if (json == null) {
                            continue;
                        }
                        Groups obj = null;
                        obj = mGson.fromJson(json, Groups.class);
                        if (obj == null) {
                            continue;
                        }

                        if (obj.groups != null) {
                            for (GroupsData groupsData : obj.groups) {

                                if (groupsData == null) {
                                    continue;
                                }

                                ContentValues values = new ContentValues();

                                // Every written row carries the current generation; the stale-row
                                // delete on the last page depends on this stamp.
                                values.put("generationInfo", mAddressBookEventGenerationInfo);
                                values.put("allChangeInfo", mAddressBookEventAllChangeInfo);

                                if (groupsData.groupId == null) {
                                    Log.w(TAG, "syncGrp groupId == null! uri:" + nextLink);
                                    continue;
                                }
                                values.put("groupId", Long.valueOf(groupsData.groupId));
                                values.put("entryNum", groupsData.entryNum);
                                values.put("entryNumAll", groupsData.entryNumAll);
                                values.put("entryNumAcl", groupsData.entryNumAcl);

                                // Raw member lists for this pass keyed by group ID. They are the
                                // input of the flattening in the finally block and are cleared
                                // when a generation change restarts paging.
                                groupEntryListClosed.put(groupsData.groupId, new CopyOnWriteArrayList<String>());
                                CopyOnWriteArrayList<String> list =
                                        groupEntryListClosed.get(groupsData.groupId);
                                // entryList and entryListAll start identical; queries rewrite
                                // entryList per caller and leave entryListAll as the full list.
                                if (groupsData.entryList != null) {
                                    list.addAll(groupsData.entryList);
                                    values.put("entryList", groupsData.entryList.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                    values.put("entryListAll", groupsData.entryList.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                } else {
                                    list.clear();
                                    values.put("entryList", "");
                                    values.put("entryListAll", "");
                                }

                                SelectionBuilder builder = buildSimpleSelection(uri);
                                int updateNum = builder.where("groupId = ?", groupsData.groupId).
                                        update(mDb, values);
                                if (updateNum == 0) {
                                    mDb.insertWithOnConflict(
                                            AddressBookDatabaseHelper.Tables.GROUPS.getName(),
                                            null,
                                            values,
                                            SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            }
                        }

                        nextLink = obj.nextLink;

                        // Last page: delete rows of other generations and record this one. The
                        // break still runs the finally block, so the map and expanded columns are
                        // rebuilt after the final page too.
                        if (TextUtils.isEmpty(nextLink)) {

                            {
                                SelectionBuilder builder = buildSimpleSelection(uri);
                                int deletedNum = builder.where("generationInfo != ?", mAddressBookEventGenerationInfo).
                                        delete(mDb);
                                if (deletedNum > 0) {
                                    Log.i(TAG, "syncGrp delete UnexistedGrp num:" + deletedNum);
                                }
                            }
                            if (mAddressBookEventGenerationInfo != null) {
                                mLastUpdatedGenerationMap.put("groups", mAddressBookEventGenerationInfo);
                            }
                            break;
                        }

                        // The generation check and the 10 ms pause between pages apply only when
                        // more pages follow. An interrupt ends the sync.
                        try {

                            if (startGen != null && !TextUtils.equals(startGen, mAddressBookEventGenerationInfo) ||
                                    startAll != null && !TextUtils.equals(startAll, mAddressBookEventAllChangeInfo)) {

                                Log.w(TAG, "syncGrp genChg. 1more");
                                startGen = mAddressBookEventGenerationInfo;
                                startAll = mAddressBookEventAllChangeInfo;

                                groupEntryListClosed.clear();
                                nextLink = null;
                                continue;
                            }

                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            break;
                        }
                    } finally {
                        // flatten nested groups into their member entries
                        HashMap<String, CopyOnWriteArrayList<String>> tempGroupEntryList =
                                new HashMap<String, CopyOnWriteArrayList<String>>();

                        // Each group's list is edited in place: the group itself is removed and
                        // member groups are replaced by their members. For example, 90 with [3,
                        // 91] and 91 with [5, 6] gives 90 = [3, 5, 6]. The for-each walks a
                        // CopyOnWriteArrayList snapshot, so appended members are not expanded
                        // again, and depth depends on whether the inner group was already
                        // processed in HashMap order.
                        Iterator<Map.Entry<String, CopyOnWriteArrayList<String>>> iterator = groupEntryListClosed.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, CopyOnWriteArrayList<String>> e = iterator.next();
                            CopyOnWriteArrayList<String> list = e.getValue();

                            list.remove(e.getKey());
                            CopyOnWriteArrayList<String> reigai = new CopyOnWriteArrayList<String>();
                            // Holds the group itself and groups already replaced, so their IDs are
                            // never appended back into the list.
                            reigai.add(e.getKey());
                            for (String entryId: list) {
                                if (entryId != null && groupEntryListClosed.containsKey(entryId)) {
                                    reigai.add(entryId);
                                    list.remove(entryId);
                                    for (String entryId2: groupEntryListClosed.get(entryId)) {
                                        if (!reigai.contains(entryId2) && !list.contains(entryId2)) {
                                            list.add(entryId2);
                                        }
                                    }
                                }
                            }

                            tempGroupEntryList.put(e.getKey(), list);
                        }

                        // replaced without an empty moment, as readers run meanwhile
                        mGroupEntryList.putAll(tempGroupEntryList);
                        mGroupEntryList.keySet().retainAll(tempGroupEntryList.keySet());
                        // Writes the flattened lists and their sizes into the Expanded and
                        // ExpandedAll columns of every group still in the map.
                        Iterator<Map.Entry<String, CopyOnWriteArrayList<String>>> groupIterator = mGroupEntryList.entrySet().iterator();
                        while(groupIterator.hasNext()) {
                            Map.Entry<String, CopyOnWriteArrayList<String>> e =
                                    groupIterator.next();
                            String groupId = e.getKey();
                            CopyOnWriteArrayList<String> list = e.getValue();

                            SelectionBuilder builder = buildSimpleSelection(uri);
                            ContentValues values = new ContentValues();
                            if (list != null) {
                                values.put("entryListExpanded",  list.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                values.put("entryListExpandedAll",  list.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                values.put("entryNumExpanded",  list.size());
                                values.put("entryNumExpandedAll",  list.size());
                            } else {

                                values.put("entryListExpanded",  "");
                                values.put("entryListExpandedAll",  "");
                                values.put("entryNumExpanded",  0);
                                values.put("entryNumExpandedAll",  0);
                            }

                            builder.where("groupId = ?", groupId).
                                    update(mDb, values);
                        }
                    }
                }

                Log.i(TAG, "syncGrp E");


                notifyDatabaseChanged(uri);

                loggingAll(mDb, AddressBookDatabaseHelper.Tables.GROUPS.getName());


            }
        });
    }


    /**
     * Fetches all tags in a single request, writes one row per tag ID and refills the matching
     * list in mTagEntryList, then recomputes entry tags through setTag2Entry and notifies
     * observers. A tag ID outside 1 to 26 ends the task at once, before setTag2Entry and the
     * notifications.
     */
    public void syncTagsFromCtl2Panel() {
        final Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon()
                .appendPath("tags").build();

        if (!prepareDb()) {
            return;
        }

        Log.i(TAG, "syncTag C");
        mExecutorSyncCtlTag.submit(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "syncTag S");
                long s = System.currentTimeMillis();
                String startGen = mAddressBookEventGenerationInfo;
                String startAll = mAddressBookEventAllChangeInfo;

                if (mAddressBookEventGenerationInfo != null &&
                        TextUtils.equals(mAddressBookEventGenerationInfo,
                                mLastUpdatedGenerationMap.get("tags"))) {
                    Log.i(TAG, "syncTag E notUpdated");
                    return;
                }

                StringBuilder b = new StringBuilder("T:");
                while (true) {

                    if (!mSdkServiceConnectState ||
                            !mIsControllerRebootFinished) {
                        break;
                    }

                    if (mAddressBookEventGenerationInfo == null) {

                        eResult updateRst = updateEntryGeneration();
                        if (updateRst == eResult.UPDATED_OR_ALREADY_NEWEST) {
                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;
                        }
                    }


                    try {
                        String json = mSmartSdkClient.getTags();
                        if (json == null) {
                            Log.w(TAG, "syncTag CH");
                            continue;
                        }
                        Tags obj = null;
                        obj = mGson.fromJson(json, Tags.class);
                        if (obj == null) {
                            Log.w(TAG, "syncTag CH");
                            continue;
                        }

                        if (obj.tags != null) {

                            for (Tags.TagsData data: obj.tags) {

                                {
                                    // Flushes the log line once it passes 128 characters, so long
                                    // tag summaries are split across lines.
                                    if (b.length() > 128) {
                                        Log.i(TAG, b.toString());
                                        b = new StringBuilder("T:");
                                    }
                                }

                                ContentValues values = new ContentValues();

                                values.put("tagId", data.tagId);
                                values.put("keyDisplay", data.keyDisplay);
                                values.put("entryNum", data.entryNum);



                                if (data.tagId >= 1 &&
                                        data.tagId <= 26) {

                                    b.append(data.keyDisplay + "(id" + data.tagId + " num" + data.entryNum);
                                    b.append(")");

                                    // The shared list is cleared and refilled in priority order 1
                                    // to 10, so an ID's index is its position across the joined
                                    // priorities. For example, priority 1 [7] and priority 2 [3,
                                    // 9] give [7, 3, 9], and entry 9 gets index 2.
                                    List<String> list = mTagEntryList.get(data.tagId);

                                    if (data.tagsEntryList != null) {

                                        values.put("tagsEntryList_tagPriority_1", data.tagsEntryList.tagPriority_1.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_2", data.tagsEntryList.tagPriority_2.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_3", data.tagsEntryList.tagPriority_3.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_4", data.tagsEntryList.tagPriority_4.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_5", data.tagsEntryList.tagPriority_5.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_6", data.tagsEntryList.tagPriority_6.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_7", data.tagsEntryList.tagPriority_7.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_8", data.tagsEntryList.tagPriority_8.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_9", data.tagsEntryList.tagPriority_9.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                        values.put("tagsEntryList_tagPriority_10", data.tagsEntryList.tagPriority_10.toString().replace("[", "").replace("]", "").replace(" ", ""));

                                        list.clear();
                                        list.addAll(data.tagsEntryList.tagPriority_1);
                                        list.addAll(data.tagsEntryList.tagPriority_2);
                                        list.addAll(data.tagsEntryList.tagPriority_3);
                                        list.addAll(data.tagsEntryList.tagPriority_4);
                                        list.addAll(data.tagsEntryList.tagPriority_5);
                                        list.addAll(data.tagsEntryList.tagPriority_6);
                                        list.addAll(data.tagsEntryList.tagPriority_7);
                                        list.addAll(data.tagsEntryList.tagPriority_8);
                                        list.addAll(data.tagsEntryList.tagPriority_9);
                                        list.addAll(data.tagsEntryList.tagPriority_10);
                                    } else {
                                        values.put("tagsEntryList_tagPriority_1", (String) null);
                                        values.put("tagsEntryList_tagPriority_2", (String) null);
                                        values.put("tagsEntryList_tagPriority_3", (String) null);
                                        values.put("tagsEntryList_tagPriority_4", (String) null);
                                        values.put("tagsEntryList_tagPriority_5", (String) null);
                                        values.put("tagsEntryList_tagPriority_6", (String) null);
                                        values.put("tagsEntryList_tagPriority_7", (String) null);
                                        values.put("tagsEntryList_tagPriority_8", (String) null);
                                        values.put("tagsEntryList_tagPriority_9", (String) null);
                                        values.put("tagsEntryList_tagPriority_10", (String) null);

                                        list.clear();
                                    }

                                    SelectionBuilder builder = buildSimpleSelection(uri);
                                    int updateNum = builder.where("tagId = ?", String.valueOf(data.tagId)).
                                                    update(mDb, values);
                                    if (updateNum == 0) {
                                        mDb.insertWithOnConflict(
                                                AddressBookDatabaseHelper.Tables.TAGS.getName(),
                                                null,
                                                values,
                                                SQLiteDatabase.CONFLICT_REPLACE);
                                    }
                                } else {
                                    Log.e(TAG, "syncTag invalid tagId:" + data.tagId);
                                    return;
                                }
                            }
                            Log.i(TAG, b.toString());
                            // After a generation change all tags are fetched and written again.
                            // Nothing is cleared first, because every row is rewritten.
                            if (startGen != null && !TextUtils.equals(startGen, mAddressBookEventGenerationInfo) ||
                                    startAll != null && !TextUtils.equals(startAll, mAddressBookEventAllChangeInfo)) {

                                Log.w(TAG, "syncTag genChg. 1more");
                                startGen = mAddressBookEventGenerationInfo;
                                startAll = mAddressBookEventAllChangeInfo;
                                continue;
                            }
                            if (mAddressBookEventGenerationInfo != null) {
                                mLastUpdatedGenerationMap.put("tags", mAddressBookEventGenerationInfo);
                            }
                        }
                        // Also reached when the response has no tags; the generation is then not
                        // recorded, so the next trigger reloads.
                        break;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            break;
                        }
                    }
                }


                Log.i(TAG, "syncTag E");
                loggingAll(mDb, AddressBookDatabaseHelper.Tables.TAGS.getName());


                // Refreshes the tag fields on cached entries and the tag columns in the database.
                // Entry observers are told only after an entry sync has finished, so they never
                // react to an empty cache.
                setTag2Entry(false);

                if (mEntryTotalNum >= 0) {
                    notifyDatabaseChanged(
                            AddressBookContract.BASE_CONTENT_URI.buildUpon()
                                    .appendPath("entries").build());
                }
                notifyDatabaseChanged(uri);

            }
        });
    }

    /**
     * Under the write lock, finds each cached entry's tag in the common tag and in each of the
     * three sets, stores it on the DbEntry and writes the tag columns in one transaction. A
     * SQLiteException rolls back the writes while the cached fields keep their new values.
     */
    public void setTag2Entry(boolean logging) {

        try {

            mTotalEntrySetLock.writeLock().lock();

            List<ContentValues> contentValuesList = new ArrayList<>();

            for (DbEntry entry: mTotalEntrySet) {
                ContentValues values = new ContentValues();

                String entryId = entry.entryId;

                values.put("entryId", entryId);

                // tag 1 is the common tag; 2-11, 12-21 and 22-26 are the three tag sets
                int commonIndex = DbEntry.UNKNOWN_INDEX;
                // For example, "42" at position 3 of tag 5's list gives tagSet1 = 5 and
                // tagSet1Index = 3. Only the first tag found within a set counts, and non-members
                // keep 0 with UNKNOWN_INDEX.
                int commonId = 0;
                List<String> idList = mTagEntryList.get(1);
                if (idList.contains(entryId)) {
                    commonId = 1;
                    commonIndex = idList.indexOf(entryId);
                }
                values.put("tagCommon", commonId);
                values.put("tagCommonIndex", commonIndex);
                entry.isInTagCommon = (commonId != 0);


                int tag1Id = 0;
                int tag1Index = DbEntry.UNKNOWN_INDEX;
                for (int i = 2; i <= 11; i++) {
                    idList = mTagEntryList.get(i);
                    if (idList.contains(entryId)) {
                        tag1Id = i;
                        tag1Index = idList.indexOf(entryId);
                        break;
                    }
                }
                values.put("tagSet1", tag1Id);
                values.put("tagSet1Index", tag1Index);
                entry.tagSet1Id = tag1Id;


                int tag2Id = 0;
                int tag2Index = DbEntry.UNKNOWN_INDEX;
                for (int i = 12; i <= 21; i++) {
                    idList = mTagEntryList.get(i);
                    if (idList.contains(entryId)) {
                        tag2Id = i;
                        tag2Index = idList.indexOf(entryId);
                        break;
                    }
                }
                values.put("tagSet2", tag2Id);
                values.put("tagSet2Index", tag2Index);
                entry.tagSet2Id = tag2Id;


                int tag3Id = 0;
                int tag3Index = DbEntry.UNKNOWN_INDEX;
                for (int i = 22; i <= 26; i++) {
                    idList = mTagEntryList.get(i);
                    if (idList.contains(entryId)) {
                        tag3Id = i;
                        tag3Index = idList.indexOf(entryId);
                        break;
                    }
                }
                values.put("tagSet3", tag3Id);
                values.put("tagSet3Index", tag3Index);
                entry.tagSet3Id = tag3Id;

                contentValuesList.add(values);
            }

            mDb.beginTransaction();
            try {

                for(ContentValues values: contentValuesList) {
                    Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon()
                            .appendPath("entries")
                            .build();
                    // Updates the row by entryId and inserts only when none exists; such an insert
                    // creates a row holding just the ID and tag columns.
                    SelectionBuilder writebuilder = buildSimpleSelection(uri).where(
                            "entryId = ?", values.getAsString("entryId"));
                    int updateNum = writebuilder.update(mDb, values);
                    if (updateNum == 0) {
                        mDb.insertWithOnConflict(
                                AddressBookDatabaseHelper.Tables.ENTRIES.getName(),
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                mDb.setTransactionSuccessful();
            } catch (SQLiteException e) {
            } finally {
                mDb.endTransaction();
            }
        } finally {
            mTotalEntrySetLock.writeLock().unlock();
        }
    }


    /**
     * Pages through read ACLs into temporary collections and replaces the shared free set and ACL
     * map only after the last page, so filters never see a half-loaded ACL. A disconnect or
     * interrupt leaves the previous sets in place.
     */
    private void syncAclInfoFromCtl2Panel() {

        if (!prepareDb()) {
            return;
        }
        long s = System.currentTimeMillis();
        Log.i(TAG, "syncAcl C");

        mExecutorSyncCtl.submit(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "syncAcl S");

                String nextLink = null;

                String startGen = mAddressBookEventGenerationInfo;
                String startAll = mAddressBookEventAllChangeInfo;

                if (mAddressBookEventGenerationInfo != null &&
                        TextUtils.equals(mAddressBookEventGenerationInfo,
                                mLastUpdatedGenerationMap.get("aclInfo"))) {
                    Log.i(TAG, "syncAcl E notUpdated");
                    return;
                }

                Map<String, Set<String>> tmpAclEntryList = new HashMap<String, Set<String>>();
                List<String> tmpAclFreeEntryList = new ArrayList<String>();

                while(true) {

                    if (!mSdkServiceConnectState ||
                            !mIsControllerRebootFinished) {
                        break;
                    }

                    if (mAddressBookEventGenerationInfo == null) {

                        eResult updateRst = updateEntryGeneration();
                        if (updateRst == eResult.UPDATED_OR_ALREADY_NEWEST) {
                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;
                        }
                    }

                    try {
                        String json = mSmartSdkClient.getAclInfo(nextLink);
                        if (json == null) {
                            continue;
                        }
                        AclInfo obj = null;
                        obj = mGson.fromJson(json, AclInfo.class);
                        if (obj == null) {
                            continue;
                        }


                        if (obj.accountAclInfo != null) {

                            for (AclInfoData aclData: obj.accountAclInfo) {

                                String accUser = aclData.accountEntryId;
                                if (accUser == null) {
                                    continue;
                                }

                                {
                                    if (aclData.readAclEntryId == null) {
                                        continue;
                                    }
                                    for (String permittedUser: aclData.readAclEntryId) {
                                        // readable by guests means readable by everyone
                                        if ("guest".equals(permittedUser)) {
                                            // A guest permission makes the entry ACL-free and
                                            // skips its remaining IDs. For example, ["7", "guest"]
                                            // records 7 in the ACL map and then marks the entry
                                            // free, and the free set wins in the filter.
                                            tmpAclFreeEntryList.add(accUser);
                                            break;
                                        } else {

                                            {
                                                Set<String> list = tmpAclEntryList.get(accUser);
                                                if (list == null) {
                                                    list = new HashSet<String>();
                                                    tmpAclEntryList.put(accUser, list);
                                                }
                                                list.add(permittedUser);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The generation is checked only when the last page arrives. A change
                        // clears both temporary collections and restarts from the first page.
                        if (TextUtils.isEmpty(obj.nextLink) &&
                                (startGen != null && !TextUtils.equals(startGen, mAddressBookEventGenerationInfo)
                                        || startAll != null && !TextUtils.equals(startAll, mAddressBookEventAllChangeInfo)
                                )) {

                            Log.w(TAG, "syncAcl genChg. 1more");
                            startGen = mAddressBookEventGenerationInfo;
                            startAll = mAddressBookEventAllChangeInfo;

                            tmpAclFreeEntryList.clear();
                            tmpAclEntryList.clear();
                            nextLink = null;
                            continue;
                        }

                        nextLink = obj.nextLink;

                        if (TextUtils.isEmpty(nextLink)) {
                            {
                                // Each shared collection is swapped while holding its own monitor,
                                // the same monitor the ACL filter takes before reading it.
                                synchronized (mAclFreeEntrySet) {
                                    mAclFreeEntrySet.clear();
                                    mAclFreeEntrySet.addAll(tmpAclFreeEntryList);
                                }

                                synchronized (mAclEntrySet) {
                                    mAclEntrySet.clear();
                                    mAclEntrySet.putAll(tmpAclEntryList);
                                }

                            }

                            if (mAddressBookEventGenerationInfo != null) {
                                mLastUpdatedGenerationMap.put("aclInfo", mAddressBookEventGenerationInfo);
                            }

                            break;
                        }

                        // Short pause between pages. An interrupt stops paging and keeps the old
                        // sets.
                        try {

                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } catch (IOException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            break;
                        }
                    }
                }
                synchronized (mAclFreeEntrySet) {
                    Log.w(TAG, "syncAcl E list:" + mAclFreeEntrySet.size());
                }
            }
        });
    }


    /**
     * Outcome of a generation refresh; callers test only for UPDATED_OR_ALREADY_NEWEST.
     */
    private enum eResult {
        UPDATED_OR_ALREADY_NEWEST,
        FAILED_EXISTED,
        FAILED_NOT_EXISTED,
    }

    /**
     * Polls the status API on the cached pool about once a second and waits for success. A
     * positive value waits that many seconds, a negative value waits with no practical limit, and
     * 0 returns failure at once while the task keeps polling. On timeout the task is cancelled
     * with interrupt, which ends its loop at the next sleep.
     */
    private eResult updateEntryGeneration(long timeOutSec) {

        Future<Boolean> future = null;
        eResult result;
        try {
            // retry every second until the generation is fetched or the wait times out
            future = mExecutorWebApiMulti.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                    try {
                        // Each attempt calls the no-argument version, so attempts fail fast while
                        // disconnected or rebooting and the loop keeps trying until it is
                        // interrupted.
                        while (true) {
                            if (updateEntryGeneration() == eResult.UPDATED_OR_ALREADY_NEWEST) {
                                return true;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "updateUserAuthorities :" + e);
                    } catch (JsonSyntaxException e) {
                        Log.w(TAG, "updateUserAuthorities :" + e);
                    }


                    return false;
                }
            });

            Boolean rst = false;
            if (timeOutSec > 0) {
                rst = future.get(timeOutSec, TimeUnit.SECONDS);
                result = rst ? eResult.UPDATED_OR_ALREADY_NEWEST : eResult.FAILED_NOT_EXISTED;
            } else if (timeOutSec < 0){
                rst = future.get(9999, TimeUnit.DAYS);
                result = rst ? eResult.UPDATED_OR_ALREADY_NEWEST : eResult.FAILED_NOT_EXISTED;
            } else {
                result = eResult.FAILED_NOT_EXISTED;
            }
        } catch (CancellationException e) {
            result = eResult.FAILED_NOT_EXISTED;
        } catch (InterruptedException e) {
            result = eResult.FAILED_NOT_EXISTED;
        } catch (ExecutionException e) {
            result = eResult.FAILED_NOT_EXISTED;
        } catch (TimeoutException e) {
            result = eResult.FAILED_NOT_EXISTED;
            Log.d(TAG, "future TIMEOUT");
            future.cancel(true);
        }

        return result;
    }

    /**
     * Reads the controller status once. Matching counters return success without writing. New
     * counters are stored, entries are wiped when a known all-change counter differs, and the row
     * is persisted. Disconnection, controller reboot, HTTP or I/O errors and a null response all
     * return FAILED_NOT_EXISTED.
     */
    private eResult updateEntryGeneration() {

        try {

            if (!mIsControllerRebootFinished ||
                    !mSdkServiceConnectState) {

                return eResult.FAILED_NOT_EXISTED;
            }

            String json = mSmartSdkClient.getAddressBookStatus();
            if (json != null) {

                AddressBookStatus obj = mGson.fromJson(json, AddressBookStatus.class);

                if (obj != null) {

                    if (mAddressBookEventGenerationInfo != null &&
                            mAddressBookEventGenerationInfo.equals(obj.generationNum) &&
                            mAddressBookEventAllChangeInfo != null &&
                            mAddressBookEventAllChangeInfo.equals(obj.allChangeNum)) {
                        return eResult.UPDATED_OR_ALREADY_NEWEST;
                    }

                    Log.i(TAG, "updateEntryGeneration gen[" + mAddressBookEventGenerationInfo + " >>> "
                            + obj.generationNum + "] all[" + mAddressBookEventAllChangeInfo + " >>> "
                            + obj.allChangeNum + "]");
                    mAddressBookEventGenerationInfo = obj.generationNum;
                    if (mAddressBookEventAllChangeInfo != null &&
                            !mAddressBookEventAllChangeInfo.equals(obj.allChangeNum)) {

                        deleteAllUsersData();
                    }
                    mAddressBookEventAllChangeInfo = obj.allChangeNum;

                    saveGeneration();

                    return eResult.UPDATED_OR_ALREADY_NEWEST;
                }
            }
        } catch (HttpResponseException e) {
        } catch (IOException e) {
        }
        return eResult.FAILED_NOT_EXISTED;
    }

    /**
     * Runs later on the cached pool and reads the counters when it runs, so it stores the latest
     * values rather than those at submit time. The update has no condition and covers every row;
     * an insert happens only when the table is empty.
     */
    public void saveGeneration() {
        final Uri uri = AddressBookContract.BASE_CONTENT_URI.buildUpon()
                .appendPath("generation")
                .build();

        mExecutorWebApiMulti.submit(new Runnable() {

            @Override
            public void run() {

                if (!prepareDb()) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("generationInfo", mAddressBookEventGenerationInfo);
                values.put("allChangeInfo", mAddressBookEventAllChangeInfo);

                SelectionBuilder builder = buildSimpleSelection(uri);
                int updateNum = builder.update(mDb, values);
                if (updateNum == 0) {
                    mDb.insertWithOnConflict(
                            AddressBookDatabaseHelper.Tables.GENERATION.getName(),
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }

                notifyDatabaseChanged(uri);

                loggingAll(mDb, AddressBookDatabaseHelper.Tables.GENERATION.getName());
            }
        });
    }


    /**
     * Observers are notified only while the controller is ready and the SDK service is connected;
     * otherwise changes stay silent until a later sync notifies.
     */
    private void notifyDatabaseChanged(Uri uri) {

        Log.i(TAG, "notify DB chg. uri:" + uri.getPath());

        if (mIsControllerRebootFinished &&
                mSdkServiceConnectState) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
    }


    /**
     * Broadcast from the monitor service; only the ready extra is read, and a missing one counts
     * as ready.
     */
    public interface NOTIFY_CONTROLLER_REBOOT_INFO {
        String action = "jp.co.velralio.advop.monitorservice.NOTIFY_CONTROLLER_REBOOT_INFO";
        String keyReady = "ready";
    }

    /**
     * Connection broadcast from the SDK service; only the state extra is read here.
     */
    public interface CONNECT_STATE {
        String action = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookConnection.CONNECT_STATE";
        String keyErrCode = "ERROR_CODE";
        String keyState = "STATE";
        int valErrCodeBusy = 3;
        int valErrCodeInvalid = 1;
        int valErrCodeNone = 0;
        int valErrCodeTimeout = 2;
    }

    /**
     * The same action is used to request event delivery, through the product ID and
     * receive-setting extras, and to report the outcome, through result and error-code extras. The
     * invalid error code is the one that stops retries.
     */
    public interface RECEIVE_ADDRESSBOOK_EVENT {
        String action = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookEvent.RECEIVE_ADDRESSBOOK_EVENT";
        String keyErrCode = "ERROR_CODE";
        String keyProductId = "PRODUCT_ID";
        String keyRcvSetting = "RECEIVE_SETTING";
        String keyResult = "RESULT";
        int valErrCodeBusy = 3;
        int valErrCodeInvalid = 1;
        int valErrCodeNone = 0;
        int valErrCodeTimeout = 2;
    }

    /**
     * Shapes for Gson parsing of the change event JSON. Field names must equal the JSON keys:
     * event, data (with generationInfo and allChangeInfo), date and id.
     */
    public interface ADDRESSBOOK_EVENT {
        String action = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookEvent.ADDRESSBOOK_EVENT";
        String keyEvent = "ADDRESSBOOK_EVENT";

        class AddressBookEvent {
            public String allChangeInfo;
            public String generationInfo;
        }

        class Event {
            /**
             * Gson skips static fields by default, so this constant is never overwritten by
             * parsing and only serves for comparison with event.
             */
            public static String valEventAddressBookChange = "addressbook_change";
            public AddressBookEvent data;
            public String date;
            public String event;
            public String id;
        }
    }
}
